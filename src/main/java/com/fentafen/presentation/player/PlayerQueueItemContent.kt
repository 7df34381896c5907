/*
 * Draws one row of the playback queue inside a lazy list; each instance holds the track list, the
 * view model and the playback state, and invoke is called once per item index. The row compares
 * its index with the state's queueIndex to pick its look. The current entry gets a tinted
 * background, an accent-coloured title and an equalizer icon. Every other entry gets a remove
 * button instead. Tapping anywhere on the row runs a remembered PlayQueueItemAction for that
 * index.
 */
package com.fentafen.presentation.player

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentafen.data.player.PlaybackState
import com.fentafen.domain.model.Track
import com.fentafen.presentation.common.TrackArtwork
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterSurface
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary

class PlayerQueueItemContent(
    private val songs: List<Track>,
    private val playerViewModel: PlayerViewModel,
    private val playerState: State<PlaybackState>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // songs[index] throws if the index is outside the list this instance was built with, so
        // callers must pass positions within songs.
        val song: Track = songs[index]
        // Reading playerState.value during composition makes the row recompose when playback
        // changes; for example, index 3 is highlighted only while queueIndex is 3.
        val isCurrent: Boolean = index == playerState.value.queueIndex
        val container: Modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (isCurrent) HunterAccent.copy(alpha = 0.09f) else HunterSurface
            )
        // The remember keys rebuild the action only when the view model, state holder or index
        // changes, so the clickable keeps the same lambda across recompositions.
        val onClick: () -> Unit = remember(playerViewModel, playerState, index) {
            PlayQueueItemAction(playerViewModel, index, playerState)
        }
        // clickable comes before padding, so the touch area and ripple cover the whole clipped
        // background, padding included.
        val row: Modifier = container.clickable(
            onClick = onClick
        ).padding(horizontal = 8.dp, vertical = 6.dp)
        Row(modifier = row, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            TrackArtwork(
                song.id,
                song.albumArtUrl,
                null,
                Modifier.size(38.dp).clip(RoundedCornerShape(8.dp)),
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column the leftover width, so long titles are ellipsized
            // instead of pushing the trailing icon off the row.
            Column(modifier = Modifier.weight(1.0f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    song.title,
                    color = if (isCurrent) HunterAccent else HunterTextPrimary,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    song.artist,
                    color = HunterTextHint,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // The two branches show different trailing content for the current and the other
            // entries.
            if (isCurrent) {
                Icon(
                    Icons.Default.GraphicEq,
                    "Current song",
                    Modifier.size(18.dp),
                    HunterAccent,
                )
            } else {
                // The removal action is keyed without playerState because it needs only the view
                // model and this entry's index.
                val onButtonClick: () -> Unit = remember(playerViewModel, index) {
                    RemoveQueueItemAction(playerViewModel, index)
                }
                IconButton(onButtonClick) {
                    RemoveFromQueueIcon(song).Content()
                }
            }
        }
    }
}
