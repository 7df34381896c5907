/*
 * Suspending action that creates a playlist with the given name, then passes the new id and that
 * name to onOpenPlaylist.
 */
package com.fentafen.presentation.library

import com.fentafen.data.repository.LocalLibraryManager

internal class CreatePlaylistAction(
    private val localLibrary: LocalLibraryManager,
    private val name: String,
    private val onOpenPlaylist: (Long, String) -> Unit
) : suspend () -> Unit {
    override suspend fun invoke() {
        val id = localLibrary.createPlaylist(name)
        // Not reached if createPlaylist throws.
        onOpenPlaylist(id, name)
    }
}
