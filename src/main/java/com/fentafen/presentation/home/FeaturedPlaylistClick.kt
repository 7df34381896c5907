package com.fentafen.presentation.home

/**
 * Reads playlist.id only on click, so it reports the item held at construction.
 */
internal class FeaturedPlaylistClick(
    private val onPlaylistClick: (String) -> Unit,
    private val playlist: HomePlaylistItem,
) : () -> Unit {
    override fun invoke() = onPlaylistClick(playlist.id)
}
