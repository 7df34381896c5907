/*
 * No-argument callback that opens one fixed playlist by passing its stored id and name onward.
 */
package com.fentafen.presentation.library

internal class OpenPlaylistAction(
    private val onOpenPlaylist: (Long, String) -> Unit,
    private val playlistId: Long,
    private val playlistName: String
) : () -> Unit {
    override fun invoke() {
        onOpenPlaylist(playlistId, playlistName)
    }
}
