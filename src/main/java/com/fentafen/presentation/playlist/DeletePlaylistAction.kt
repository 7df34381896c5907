/*
 * Deletes the playlist with this id, then calls onBack once the suspending delete returns.
 */
package com.fentafen.presentation.playlist

import com.fentafen.data.repository.LocalLibraryManager

internal suspend fun deletePlaylistAction(
    localLibrary: LocalLibraryManager,
    playlistId: Long,
    onBack: () -> Unit,
) {
    localLibrary.deletePlaylist(playlistId)
    onBack()
}
