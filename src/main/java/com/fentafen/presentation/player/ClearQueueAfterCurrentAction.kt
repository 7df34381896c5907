/*
 * Adapts PlayerViewModel.clearQueueAfterCurrent into a no-argument function value for use as a
 * callback.
 */
package com.fentafen.presentation.player

internal class ClearQueueAfterCurrentAction(
    private val viewModel: PlayerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearQueueAfterCurrent()
    }
}
