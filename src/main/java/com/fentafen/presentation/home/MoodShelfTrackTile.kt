/*
 * Draws one track tile for a lazy list: a 118dp rounded square of cropped artwork above a one-line
 * bold title and a dimmer one-line artist name. An instance holds the track list and the click
 * callback, and each invocation receives an index that selects which track from that list it
 * draws.
 */
package com.fentafen.presentation.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.domain.model.Track
import com.fentafen.presentation.common.TrackArtwork
import com.fentafen.theme.HunterCard

internal class MoodShelfTrackTile(
    private val items: List<Track>,
    private val onTrackClick: (Track) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; a value outside 0 until items.size throws
        // IndexOutOfBoundsException.
        val track = items[index]
        // The fixed 118dp width equals the artwork square, so long text ellipsizes instead of
        // widening the tile, and the whole column reacts to taps.
        Column(
            modifier = Modifier
                .width(118.dp)
                .clickable { onTrackClick(track) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Clipping comes before the background, so both the HunterCard fill and the artwork
            // get the 12dp rounded corners.
            Box(
                modifier = Modifier
                    .size(118.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(HunterCard),
                contentAlignment = Alignment.TopStart
            ) {
                // Crop fills the full square, trimming the edges of non-square images rather than
                // leaving bars.
                TrackArtwork(
                    trackId = track.id,
                    url = track.albumArtUrl,
                    contentDescription = track.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }

            Spacer(modifier = Modifier.height(7.dp))

            Text(
                text = track.title,
                color = Color.White,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth()
            )
            // The 48% white alpha sets the artist below the title visually.
            Text(
                text = track.artist,
                color = Color.White.copy(alpha = 0.48f),
                fontSize = 10.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
