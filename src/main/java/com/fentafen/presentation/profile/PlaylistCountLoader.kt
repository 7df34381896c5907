/*
 * Collects the library manager's playlists flow into a Compose integer state holding the playlist
 * count.
 */
package com.fentafen.presentation.profile

import androidx.compose.runtime.MutableIntState
import com.fentafen.data.repository.LocalLibraryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

internal class PlaylistCountLoader(
    private val localLibraryManager: LocalLibraryManager,
    private val playlistCount: MutableIntState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends while collecting; a newer list cancels any unfinished update.
        localLibraryManager.playlists.collectLatest(PlaylistCountUpdater(playlistCount))
    }
}
