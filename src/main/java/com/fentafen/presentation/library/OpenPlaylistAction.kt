package com.fentafen.presentation.library

internal class OpenPlaylistAction(
    private val onOpenPlaylist: (Long, String) -> Unit,
    private val plId: Long,
    private val plName: String
) : () -> Unit {
    /**
     * Forwards the captured playlist id and name to the navigation callback.
     */
    override fun invoke() {
        onOpenPlaylist(plId, plName)
    }
}
