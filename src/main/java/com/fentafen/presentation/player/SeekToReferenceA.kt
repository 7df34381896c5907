package com.fentafen.presentation.player

/**
 * Forwards the seek position to the view model without clamping it.
 */
internal class SeekToReferenceA(private val viewModel: PlayerViewModel) : (Long) -> Unit {
    override fun invoke(p1: Long) = viewModel.seekTo(p1)
}
