/*
 * Shows a track's album artwork in a rounded, bordered box and plays a short heart pop when the
 * box is double-tapped. A double-tap calls the like callback and sets a shared flag; an effect
 * keyed on that flag runs a scale animation, and the heart icon reads that scale while the flag is
 * true.
 */
package com.fentafen.theme

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.fentafen.domain.model.Track
import com.fentafen.presentation.common.TrackArtwork
import kotlinx.coroutines.delay

@Composable
fun AnimatedAlbumCanvas(
    track: Track?,
    isPlaying: Boolean,
    vibrantColor: Color,
    dominantColor: Color,
    onDoubleTapLike: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var showHeart by remember { mutableStateOf(false) }
    // Kept across recompositions so the scale value persists between frames of the pop.
    val heartScale = remember { Animatable(0f) }

    // Setting showHeart to true again while it is already true leaves the key unchanged, so a
    // second double-tap during the pop does not restart it.
    LaunchedEffect(showHeart) {
        if (showHeart) {
            // Sequence: snap to 0.5, spring up to 1, hold 250 ms, shrink to 0 over 150 ms.
            heartScale.snapTo(0.5f)
            heartScale.animateTo(1f, spring())
            delay(250)
            heartScale.animateTo(0f, tween(150))
            // Clearing the flag restarts this effect with false, which does nothing, and removes
            // the icon.
            showHeart = false
        }
    }

    val shape = RoundedCornerShape(14.dp)

    // The tap detector is keyed on the track id, so it restarts when the track changes.
    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(shape)
            .background(HunterSurface)
            .border(1.dp, HunterBorder, shape)
            .pointerInput(track?.id) {
                detectTapGestures(
                    onDoubleTap = {
                        onDoubleTapLike()
                        showHeart = true
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // With no track, an empty id and a null url are passed.
        TrackArtwork(
            trackId = track?.id ?: "",
            url = track?.albumArtUrl,
            contentDescription = track?.title,
            modifier = Modifier.fillMaxSize()
        )

        if (showHeart) {
            Icon(
                imageVector = Icons.Default.Favorite,
                contentDescription = "Liked",
                modifier = Modifier
                    .size(64.dp)
                    .graphicsLayer {
                        // Reading the scale inside graphicsLayer applies it at the layer stage
                        // rather than during composition.
                        scaleX = heartScale.value
                        scaleY = heartScale.value
                    },
                tint = HunterLiked,
            )
        }
    }
}
