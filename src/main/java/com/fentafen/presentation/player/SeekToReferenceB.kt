package com.fentafen.presentation.player

/**
 * Same forwarding as the other seek reference, kept as a separate type.
 */
internal class SeekToReferenceB(private val viewModel: PlayerViewModel) : (Long) -> Unit {
    override fun invoke(p1: Long) = viewModel.seekTo(p1)
}
