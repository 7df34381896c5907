/*
 * Draws one track row inside a lazy list: square artwork, then a title and artist column, then an
 * options button. A TrackRowContent is built once with the tracks to show, the list handed to
 * playback on tap, the playback callback and a MutableState shared with whatever shows the track
 * actions. The lazy list then calls invoke once per row index. Click handlers are small callable
 * objects built from the row's index or track, not lambdas.
 */
package com.fentafen.presentation.library

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.MutableState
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
import com.fentafen.theme.HunterTextSecondary

/**
 * @param items Список треков для отображения строк.
 * @param recentList Список треков, передаваемый при нажатии на строку.
 * @param onTrackListClick Колбэк нажатия на строку.
 * @param selectedActionTrack Стейт выбранного трека.
 */
class TrackRowContent(
    private val items: List<Track>,
    private val recentList: List<Track>,
    private val onTrackListClick: (List<Track>, Int) -> Unit,
    private val selectedActionTrack: MutableState<Track?>
) {
    /**
     * Gets the row's track by index and wires each gesture to its handler object. The scope
     * parameter comes from the lazy list item call.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException unless index is in 0 until items.size. The same index
        // is passed on for playback, so row 3 starts recentList at position 3.
        val track = items[index]

        // A tap plays recentList from this row's index, so items must be recentList or its head. A
        // long press and the options button both set selectedActionTrack to the same track.
        // Padding comes after combinedClickable, so the touch area includes it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onClick = PlayRecentTrackAction(recentList, index, onTrackListClick),
                    onLongClick = SelectActionTrack(track, selectedActionTrack),
                ).padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A fixed 44dp tile, clipped to rounded corners. The HunterCard background shows while
            // the artwork is missing or loading.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(HunterCard),
                contentAlignment = Alignment.TopStart
            ) {
                // The artwork fills the tile. ContentScale.Crop cuts off the overflow, so
                // non-square art keeps its aspect ratio and leaves no gaps.
                TrackArtwork(
                    trackId = track.id,
                    url = track.albumArtUrl,
                    contentDescription = track.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }

            Spacer(modifier = Modifier.width(12.dp))

            // weight(1f) gives this column all the width left after the 44dp tile, the 12dp spacer
            // and the 32dp button. A long title therefore never pushes the button out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Single line with no wrapping. basicMarquee scrolls a title wider than the
                // column, and Int.MAX_VALUE iterations make it repeat without practical end.
                Text(
                    text = track.title,
                    modifier = Modifier.fillMaxWidth().basicMarquee(iterations = Int.MAX_VALUE),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f, fill = false) lets a short artist name take only its own width. A
                    // long one is capped at the row width and cut with an ellipsis.
                    Text(
                        text = track.artist,
                        modifier = Modifier.weight(1f, fill = false),
                        color = HunterTextSecondary,
                        fontSize = 11.5.sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }

            // Sets the same shared state a long press does, so both routes select this row's
            // track.
            IconButton(
                onClick = SelectActionTrackFromMenu(track, selectedActionTrack),
                modifier = Modifier.size(32.dp)
            ) {
                TrackOptionsIcon()
            }
        }
    }
}
