/*
 * Exposes the view model's skipToNext as a function value taking no arguments.
 */
package com.fentafen.presentation.player

internal class SkipToNextFunction(private val viewModel: PlayerViewModel) : () -> Unit {
    override fun invoke() = viewModel.skipToNext()
}
