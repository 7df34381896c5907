/*
 * Binds one queue index to the view model's removal call as a no-argument callback.
 */
package com.fentafen.presentation.player

internal class RemoveQueueItemAction(
    private val viewModel: PlayerViewModel,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeQueueItem(index)
    }
}
