package com.fentafen.presentation.home

/**
 * Reads pl.id only on click, so it reports the item held at construction.
 */
internal class FeaturedPlaylistClick(
    private val onPlaylistClick: (String) -> Unit,
    private val pl: HomePlaylistItem,
) : () -> Unit {
    override fun invoke() = onPlaylistClick(pl.id)
}
