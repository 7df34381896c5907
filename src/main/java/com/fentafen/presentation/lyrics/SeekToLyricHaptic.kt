/*
 * Click handler that seeks playback to a lyric line, giving a haptic tick and then passing the
 * line's time minus totalOffset.
 */
package com.fentafen.presentation.lyrics

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.fentafen.domain.model.LyricLine

internal class SeekToLyricHaptic(
    private val haptic: HapticFeedback,
    private val onLyricClick: (Long) -> Unit,
    private val lyricLine: LyricLine,
    private val totalOffset: Long,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // Clamped at zero: timestamp 500 with offset 800 seeks to 0, not -300.
        onLyricClick((lyricLine.timestampMs - totalOffset).coerceAtLeast(0))
    }
}
