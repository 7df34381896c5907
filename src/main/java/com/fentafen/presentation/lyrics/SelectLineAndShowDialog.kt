/*
 * Selects only the line at index, dropping any earlier selection, then opens the story card
 * dialog, with no haptic feedback.
 */
package com.fentafen.presentation.lyrics

import androidx.compose.runtime.MutableState

internal class SelectLineAndShowDialog(
    private val index: Int,
    private val selectedLineIndices: MutableState<Set<Int>>,
    private val showStoryCardDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedLineIndices.value = setOf(index)
        showStoryCardDialog.value = true
    }
}
