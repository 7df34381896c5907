/*
 * Renders one track from a search result list as a 96dp tappable tile, called by a lazy list with
 * its item scope and position. The class holds the whole list and two callbacks. Each call reads
 * the track at the given index, remembers a click action built from the callbacks and that track,
 * then stacks artwork, a numbered title and the artist in a column.
 */
package com.fentafen.presentation.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.domain.model.Track
import com.fentafen.presentation.common.TrackArtwork
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterCard
import com.fentafen.theme.HunterTextSecondary

// Numbered search result tile: artwork on top, then "n. title" and the artist.
internal class SearchTrackItem(
    val items: List<Track>,
    val dismissKeyboard: () -> Unit,
    val onTrackClick: (Track) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or List.get throws IndexOutOfBoundsException.
        val track = items[index]
        // Keyed on both callbacks and the track, so the action is rebuilt when any of them changes
        // and reused across recompositions otherwise.
        val onClick = remember(dismissKeyboard, onTrackClick, track) {
            TrackClickAction(dismissKeyboard, onTrackClick, track)
        }
        // The column width matches the 96dp artwork, so the text lines below are held to the same
        // width and cut off beyond it.
        Column(
            modifier = Modifier.width(96.dp).clickable(onClick = onClick),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Clipping comes before the background, so the card color and the artwork are both cut
            // to the rounded corners.
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(HunterCard),
                contentAlignment = Alignment.TopStart
            ) {
                // Crop fills the square and trims any overflow from non-square art.
                TrackArtwork(
                    track.id,
                    track.albumArtUrl,
                    track.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            // Numbering is one-based, so index 0 shows as "1. title". Long titles stay on one line
            // and end in an ellipsis.
            Text(
                "${index + 1}. ${track.title}",
                color = HunterTextPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            Text(
                track.artist,
                color = HunterTextSecondary,
                fontSize = 10.5.sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}
