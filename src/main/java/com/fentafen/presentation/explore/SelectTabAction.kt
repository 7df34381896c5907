/*
 * A click callback that writes its stored tab index into the shared selection state.
 */
package com.fentafen.presentation.explore

import androidx.compose.runtime.MutableState

internal class SelectTabAction(
    private val idx: Int,
    private val selectedTab: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        selectedTab.value = idx
    }
}
