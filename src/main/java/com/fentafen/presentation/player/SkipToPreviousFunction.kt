/*
 * Exposes the view model's skipToPrevious as a function value taking no arguments.
 */
package com.fentafen.presentation.player

internal class SkipToPreviousFunction(private val viewModel: PlayerViewModel) : () -> Unit {
    override fun invoke() = viewModel.skipToPrevious()
}
