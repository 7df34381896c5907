/*
 * Shows a track's cover art in Compose by building a single Coil request from the first URL that
 * ArtworkUrlPolicy offers, and layering the loaded image over a dimmed note icon inside one Box.
 * The request is kept across recompositions and is rebuilt when the context, track id or URL
 * changes.
 */
package com.fentafen.presentation.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Precision

import com.fentafen.core.image.ArtworkUrlPolicy
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterSurfaceVariant

/**
 * Draws track art over a neutral music-note placeholder. The first candidate
 * URL is used as both the memory and the disk cache key; with no candidate
 * only the placeholder is shown.
 */
@Composable
fun TrackArtwork(
    trackId: String,
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    requestedSizePx: Int = 512,
) {
    val context = LocalContext.current
    val request = remember(context, trackId, url) {
        // Returning null from the remember block stores a null request, which the check before
        // AsyncImage uses to skip loading.
        val model = ArtworkUrlPolicy.candidates(trackId, url).firstOrNull() ?: return@remember null
        // The decode size clamps requestedSizePx to between 128 and MAX_DECODE_SIZE_PX on both
        // sides, so 64 becomes 128. INEXACT precision lets Coil decode near that size instead of
        // exactly at it, and with crossfade off the image appears without a fade.
        ImageRequest.Builder(context)
            .data(model)
            .setParameter(ArtworkUrlPolicy.TRACK_ID_PARAMETER, trackId)
            .memoryCacheKey(model)
            .diskCacheKey(model)
            .size(requestedSizePx.coerceIn(128, ArtworkUrlPolicy.MAX_DECODE_SIZE_PX), requestedSizePx.coerceIn(128, ArtworkUrlPolicy.MAX_DECODE_SIZE_PX))
            .precision(Precision.INEXACT)
            .crossfade(false)
            .build()
    }

    Box(
        modifier = modifier.background(HunterSurfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        // The icon is drawn first, so it sits beneath the image and stays visible until the image
        // paints over it.
        Icon(
            imageVector = Icons.Default.MusicNote,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = HunterAccent.copy(alpha = 0.5f)
        )
        if (request != null) {
            // The image fills the whole Box, so with the default Crop scale it covers the icon
            // from edge to edge.
            AsyncImage(
                model = request,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale
            )
        }
    }
}
