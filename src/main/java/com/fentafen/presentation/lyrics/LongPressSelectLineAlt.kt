/*
 * On long press, a haptic tick fires first, then the selection becomes exactly this line's index
 * and the story card dialog is shown.
 */
package com.fentafen.presentation.lyrics

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

private class LongPressSelectLineAlt(
    private val haptic: HapticFeedback,
    private val index: Int,
    private val selectedLineIndices: MutableState<Set<Int>>,
    private val showStoryCardDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // An earlier multi-line selection is dropped, leaving only this index.
        selectedLineIndices.value = setOf(index)
        showStoryCardDialog.value = true
    }
}
