package com.fentafen.presentation.player

/**
 * Same forwarding as the other seek function, kept as a separate type.
 */
internal class LyricSeekToFunction(private val viewModel: PlayerViewModel) : (Long) -> Unit {
    /**
     * The position is forwarded to the view model unchanged.
     */
    override fun invoke(positionMs: Long) = viewModel.seekTo(positionMs)
}
