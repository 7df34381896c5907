/*
 * Wraps the view model's setPlaybackSpeed as a function that forwards each speed unchanged.
 */
package com.fentafen.presentation.player

internal class SetPlaybackSpeedFunction(private val viewModel: PlayerViewModel) : (Float) -> Unit {
    override fun invoke(speed: Float) = viewModel.setPlaybackSpeed(speed)
}
