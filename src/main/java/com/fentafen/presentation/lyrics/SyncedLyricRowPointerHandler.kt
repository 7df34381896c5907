/*
 * Turns pointer input on a synced lyric row into playback actions. The long-click and seek
 * callbacks are read through State at gesture time, so each gesture uses their latest values.
 */
package com.fentafen.presentation.lyrics

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.TextLayoutResult
import com.fentafen.domain.model.LyricLine
import com.fentafen.domain.model.WordCue
import kotlin.ranges.IntRange

/**
 * Long press runs the row's long-click action; a tap seeks to the cue of the tapped word,
 * or to the line's timestamp when no word range contains the tap.
 */
internal class SyncedLyricRowPointerHandler(
    private val longClick: State<(() -> Unit)?>,
    private val ranges: List<IntRange>,
    private val cues: List<WordCue>,
    private val lyricLine: LyricLine,
    private val totalOffset: Long,
    private val textLayout: MutableState<TextLayoutResult?>,
    private val seek: State<(Long) -> Unit>,
) : PointerInputEventHandler {
    /**
     * Ranges and cues are matched by position: the first range that holds the tapped character
     * offset picks the cue at the same index.
     */
    override suspend fun PointerInputScope.invoke() {
        // A tap before layout exists, or outside every range, gives index -1, so getOrNull falls
        // back to the line timestamp. For example, a cue at 1200 ms with totalOffset 1500 seeks to
        // 0, not -300.
        detectTapGestures(
            onLongPress = { longClick.value?.invoke() },
            onTap = { position ->
                val layout = textLayout.value
                val offset = layout?.getOffsetForPosition(position)
                val index = ranges.indexOfFirst { range ->
                    offset != null && offset in range
                }
                val tappedMs = cues.getOrNull(index)?.startMs ?: lyricLine.timestampMs
                seek.value((tappedMs - totalOffset).coerceAtLeast(0L))
            },
        )
    }
}
