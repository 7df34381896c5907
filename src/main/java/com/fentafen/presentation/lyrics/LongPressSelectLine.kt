/*
 * Long-press handler for one lyric line: it vibrates, replaces any earlier selection with only
 * this line's index, then opens the story card dialog.
 */
package com.fentafen.presentation.lyrics

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

private class LongPressSelectLine(
    private val haptic: HapticFeedback,
    private val index: Int,
    private val selectedLineIndices: MutableState<Set<Int>>,
    private val showStoryCardDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Assigning a new one-item set replaces the selection rather than adding to it.
        selectedLineIndices.value = setOf(index)
        showStoryCardDialog.value = true
    }
}
