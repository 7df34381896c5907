/*
 * Draws one track row for a lazy list: album art, with the title and artist stacked beside it. The
 * row's index is shifted past the visible popular tracks so that it addresses the combined
 * visibleTracks list. Tapping the row goes through an ActualTrackClick, which is built from the
 * callback, that list and the shifted index and kept by remember.
 */
package com.fentafen.presentation.artist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import coil.compose.AsyncImage
import com.fentafen.domain.model.Track
import com.fentafen.theme.HunterSurfaceVariant
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary

/**
 * items holds only the tracks this row reads from. visiblePopular is used only for its size, which
 * is the offset into visibleTracks.
 */
internal class ArtistTrackItemContent(
    private val items: List<Track>,
    private val visiblePopular: List<Track>,
    private val onTrackListClick: (List<Track>, Int) -> Unit,
    private val visibleTracks: List<Track>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // Position in the combined list: popular tracks come first.
        val globalIndex = visiblePopular.size + index
        // For example, with 4 visible popular tracks, the row at index 2 gets globalIndex 6. The
        // click handler is rebuilt only when the callback, the list or globalIndex changes, so
        // recompositions reuse it.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = remember(onTrackListClick, visibleTracks, globalIndex) {
                            ActualTrackClick(onTrackListClick, visibleTracks, globalIndex)
                        },
                    )
                    .padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The art is a fixed 46dp square, cropped to fill and clipped to rounded corners. The
            // surface-variant background sits behind it and shows wherever no image is drawn.
            AsyncImage(
                model = track.albumArtUrl,
                contentDescription = null,
                modifier = Modifier.size(46.dp).clip(RoundedCornerShape(8.dp))
                    .background(HunterSurfaceVariant),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(14.dp))
            // Weight 1f gives the text column the remaining width, so a long title or artist name
            // is cut to one line with an ellipsis instead of overflowing.
            Column(Modifier.weight(1f)) {
                Text(
                    track.title,
                    color = HunterTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    track.artist,
                    color = HunterTextSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
