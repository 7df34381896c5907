/*
 * Seeks playback to a lyric line after a haptic tick, subtracting totalOffset from the line's
 * timestamp before passing it on.
 */
package com.fentafen.presentation.lyrics

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.fentafen.domain.model.LyricLine

private class SeekToLyricHapticAlt(
    private val haptic: HapticFeedback,
    private val onLyricClick: (Long) -> Unit,
    private val lyricLine: LyricLine,
    private val totalOffset: Long,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // A negative result becomes 0, so 1200 minus 1500 yields 0.
        onLyricClick((lyricLine.timestampMs - totalOffset).coerceAtLeast(0))
    }
}
