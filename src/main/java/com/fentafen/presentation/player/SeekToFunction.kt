/*
 * Adapts the view model's seekTo to a plain (Long) -> Unit callback.
 */
package com.fentafen.presentation.player

internal class SeekToFunction(private val viewModel: PlayerViewModel) : (Long) -> Unit {
    override fun invoke(positionMs: Long) = viewModel.seekTo(positionMs)
}
