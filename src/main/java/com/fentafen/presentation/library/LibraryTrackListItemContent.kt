/*
 * Draws one row of a lazy track list: an artwork thumbnail, the title and artist, and an options
 * button. The class holds the track list and two callbacks, and its invoke takes a LazyItemScope
 * and an index, so one instance can serve every row. A tap on the row hands the index to
 * onTrackClick. A long press on the row, or a press on the button, hands the Track itself to
 * onOptionsClick, so both gestures reach the same handler.
 */
package com.fentafen.presentation.library

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

class LibraryTrackListItemContent(
    private val items: List<Track>,
    private val onTrackClick: (Int) -> Unit,
    private val onOptionsClick: (Track) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items, so the lazy list has to be sized from this same list;
        // an index past its end throws here.
        val track = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onClick = TrackItemClick(onTrackClick, index),
                    onLongClick = TrackOptionsItemClick(onOptionsClick, track),
                )
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This is a fixed 46dp square clipped to 6dp corners. The HunterCard background shows
            // wherever the artwork draws nothing.
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(HunterCard),
            ) {
                TrackArtwork(
                    trackId = track.id,
                    url = track.albumArtUrl,
                    contentDescription = track.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }

            Spacer(modifier = Modifier.width(12.dp))

            // With weight 1f the text column takes only the width left over by the thumbnail, the
            // spacer and the 32dp button, so those keep their size.
            Column(modifier = Modifier.weight(1f)) {
                // The title stays on one line and is cut with an ellipsis instead of growing the
                // row's height.
                Text(
                    text = track.title,
                    color = HunterTextPrimary,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )

                Text(
                    text = track.artist,
                    color = HunterTextSecondary,
                    fontSize = 11.5.sp,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            IconButton(
                onClick = TrackOptionsButtonClick(onOptionsClick, track),
                modifier = Modifier.size(32.dp),
            ) {
                TrackListOptionsIcon()
            }
        }
    }
}
