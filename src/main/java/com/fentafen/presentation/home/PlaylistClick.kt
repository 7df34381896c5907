/*
 * Binds one playlist to a click callback, giving a no-argument click handler.
 */
package com.fentafen.presentation.home

internal class PlaylistClick(
    private val onPlaylistClick: (HomePlaylistItem) -> Unit,
    private val playlist: HomePlaylistItem
) : () -> Unit {
    override fun invoke(): Unit = onPlaylistClick(playlist)
}
