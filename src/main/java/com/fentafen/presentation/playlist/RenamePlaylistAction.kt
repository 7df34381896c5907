/*
 * Saves the current value of newName as the playlist's name, read when the suspend call runs.
 */
package com.fentafen.presentation.playlist

import androidx.compose.runtime.MutableState
import com.fentafen.data.repository.LocalLibraryManager

internal suspend fun renamePlaylistAction(
    localLibrary: LocalLibraryManager,
    playlistId: Long,
    newName: MutableState<String>,
) {
    localLibrary.renamePlaylist(playlistId, newName.value)
}
