package com.fentafen.presentation.player

/**
 * Passes the chosen speed straight to the view model, unchanged and unvalidated.
 */
internal class SetPlaybackSpeedFunction(private val viewModel: PlayerViewModel) : (Float) -> Unit {
    override fun invoke(p1: Float) = viewModel.setPlaybackSpeed(p1)
}
