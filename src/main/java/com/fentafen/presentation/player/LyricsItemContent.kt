/*
 * Renders one row of the lazy lyrics list. It takes the line at index i and computes highlight
 * progress only when that row is the active one. A click passes an offset-adjusted timestamp to
 * onLyricClick, and a long click selects the line and shows the story card. Position, active
 * index, selection and card visibility are Compose state owned by the caller.
 */
package com.fentafen.presentation.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.fentafen.domain.model.LyricLine

internal class LyricsItemContent(
    private val items: List<LyricLine>,
    private val lyrics: List<LyricLine>,
    private val positionState: MutableLongState,
    private val totalOffset: Long,
    private val translations: SnapshotStateMap<Int, String>,
    private val isSyncedLyrics: Boolean,
    private val onLyricClick: (Long) -> Unit,
    private val selectedLineIndex: MutableIntState,
    private val showStoryCard: MutableState<Boolean>,
    private val activeIndex: State<Int>,
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        val line = items[i]
        // The same i indexes lyrics here and items above. The result is null for the last line.
        val nextLineTime = lyrics.getOrNull(i + 1)?.timestampMs
        // Only the active row reads positionState, so the other rows get 0 progress and do not
        // recompose on every position change.
        val highlight = if (i == getActiveIndex(activeIndex)) {
            lyricHighlightProgress(
                positionState.longValue + totalOffset,
                line,
                nextLineTime,
            )
        } else {
            0f
        }
        val isActive = i == getActiveIndex(activeIndex)
        CalmLyricRow(
            line = line,
            isActive = isActive,
            highlightProgress = highlight,
            translation = translations[i],
            onClick = {
                if (isSyncedLyrics) {
                    // Subtracting totalOffset maps the displayed time back to a player position,
                    // clamped at zero. For example, timestamp 500 with offset 800 gives 0. Clicks
                    // on unsynced lyrics do nothing.
                    onLyricClick((line.timestampMs - totalOffset).coerceAtLeast(0L))
                }
            },
            onLongClick = {
                setSelectedLineIndex(selectedLineIndex, i)
                setShowStoryCard(showStoryCard, true)
            },
        )
    }
}
