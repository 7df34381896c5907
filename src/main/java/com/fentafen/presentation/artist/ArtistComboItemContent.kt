/*
 * Renders one selectable credit chip for the artist combo at a list index. The chip is selected
 * when the shared selectedComboKey holds this combo's key, and its click handler receives that
 * same state holder.
 */
package com.fentafen.presentation.artist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ArtistComboItemContent(
    private val items: List<ArtistCombo>,
    private val selectedComboKey: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val combo = items[index]
        CreditChip(
            label = combo.label,
            selected = selectedComboKey.value == combo.key,
            onClick = remember(selectedComboKey, combo) {
                ArtistComboToggle(combo, selectedComboKey)
            },
        )
    }
}
