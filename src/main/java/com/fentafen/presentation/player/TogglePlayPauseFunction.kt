/*
 * Exposes the view model's togglePlayPause as a function value taking no arguments.
 */
package com.fentafen.presentation.player

internal class TogglePlayPauseFunction(private val viewModel: PlayerViewModel) : () -> Unit {
    override fun invoke() = viewModel.togglePlayPause()
}
