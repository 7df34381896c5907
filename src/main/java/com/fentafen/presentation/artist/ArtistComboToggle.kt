/*
 * Click handler that toggles selection: it clears selectedComboKey when combo is already selected,
 * and otherwise selects combo's key.
 */
package com.fentafen.presentation.artist

import androidx.compose.runtime.MutableState

internal class ArtistComboToggle(
    private val combo: ArtistCombo,
    private val selectedComboKey: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        selectedComboKey.value = if (selectedComboKey.value == combo.key) null else combo.key
    }
}
