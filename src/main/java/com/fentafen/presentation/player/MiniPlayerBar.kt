/*
 * Draws the compact player shown while a track is loaded, driven only by the PlaybackState passed
 * in and the callbacks it fires. MiniPlayerBar draws nothing when there is no current track.
 * Otherwise its top row maps a left swipe to onNext, a right swipe to onPrevious and a tap to
 * onOpen, beside explicit previous, play/pause and next buttons. MiniProgressLine below shows
 * position over duration. While the user drags, it holds a local scrub fraction that overrides
 * playback position. On release it converts that fraction to milliseconds and calls onSeek.
 */
package com.fentafen.presentation.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.data.player.PlaybackState
import com.fentafen.presentation.common.TrackArtwork
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterPlayerBar
import com.fentafen.theme.HunterSeekInactive
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary

/**
 * The bar above the tabs while a song is loaded: tap opens the player, a horizontal swipe skips,
 * and the progress line along the bottom can be scrubbed. Nothing is drawn without a song.
 */
@Composable
fun MiniPlayerBar(
    state: PlaybackState,
    onOpen: () -> Unit,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning here emits no layout, so the bar takes no height until the state has a current
    // track.
    val song = state.currentTrack ?: return
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(HunterPlayerBar)
            .testTag("mini-player")
    ) {
        // The swipe and the click both sit on this row, so the artwork and text area answer to
        // both. The progress line below is a sibling, outside their reach.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp)
                .playerSwipe(onLeft = onNext, onRight = onPrevious)
                .clickable(onClick = onOpen)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TrackArtwork(
                song.id,
                song.albumArtUrl,
                "Album cover",
                Modifier.size(42.dp).clip(RoundedCornerShape(8.dp)),
                requestedSizePx = 192,
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the two texts whatever width the fixed artwork and buttons leave.
            // Single-line ellipsis keeps the row at its 58dp height.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    song.title,
                    color = HunterTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A playback error temporarily replaces the artist line; the artist returns once
                // error is null again.
                Text(
                    state.error ?: song.artist,
                    color = HunterTextSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            IconButton(onClick = onPrevious, content = ComposableSingletonsMiniPlayerBarKt.previousIcon)
            IconButton(onClick = onPlayPause) {
                // The spinner shows while the song is loading and not yet playing.
                if (state.isBuffering && !state.isPlaying && state.playWhenReady) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = HunterAccent)
                } else {
                    // Pause shows only while isPlaying is true. In every other case, including a
                    // paused track that is buffering, the button offers Play.
                    Icon(
                        if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        if (state.isPlaying) "Pause" else "Play",
                        modifier = Modifier.size(28.dp),
                        tint = HunterTextPrimary,
                    )
                }
            }
            IconButton(onClick = onNext, content = ComposableSingletonsMiniPlayerBarKt.nextIcon)
        }
        // Because the progress line lies outside the clickable row, dragging on it scrubs instead
        // of opening the player or skipping.
        MiniProgressLine(state, onSeek)
    }
}

/** A 3dp progress line that grows while it is scrubbed and seeks on release. */
@Composable
private fun MiniProgressLine(state: PlaybackState, onSeek: (Long) -> Unit) {
    // A negative duration is clamped to 0, which the fraction and the commit below both treat as
    // "nothing to show or seek".
    val duration = state.durationMs.coerceAtLeast(0L)
    // Keyed on the track id, so a scrub in progress is dropped when the song changes. null means
    // no scrub is active.
    var scrubFraction by remember(state.currentTrack?.id) { mutableStateOf<Float?>(null) }
    // pointerInput(Unit) starts its gesture loop once and never restarts it. The loop therefore
    // reads duration and onSeek through these updated states rather than values captured at first
    // composition.
    val currentDuration by rememberUpdatedState(duration)
    val currentOnSeek by rememberUpdatedState(onSeek)
    // While scrubbing, the finger position wins over playback position. Example: 45,000 ms into a
    // 180,000 ms song gives 0.25, and a position past the end clamps to 1.
    val fraction = scrubFraction
        ?: if (duration > 0L) (state.currentPositionMs.toFloat() / duration).coerceIn(0f, 1f) else 0f
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (scrubFraction != null) 6.dp else 3.dp)
            .background(HunterSeekInactive)
            .pointerInput(Unit) {
                // awaitEachGesture starts seekBarScrub afresh for each new touch once the previous
                // one has finished.
                awaitEachGesture {
                    // onScrub only moves the local fraction; nothing seeks until commit. Example:
                    // committing 0.5 on a 200,000 ms song calls onSeek(100,000).
                    seekBarScrub(
                        onScrub = { scrubFraction = it },
                        onCommit = { committed ->
                            scrubFraction = null
                            // An unknown duration has nothing to seek into.
                            if (currentDuration > 0L) currentOnSeek((committed * currentDuration).toLong())
                        },
                    )
                }
            }
    ) {
        // The accent fill takes that fraction of the full width, from 0 (empty) to 1 (full).
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(fraction)
                .background(HunterAccent)
        )
    }
}
