/*
 * Collects the library manager's full history flow into a Compose integer state holding the
 * songs-played count.
 */
package com.fentafen.presentation.profile

import androidx.compose.runtime.MutableIntState
import com.fentafen.data.repository.LocalLibraryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

internal class SongsPlayedLoader(
    private val localLibraryManager: LocalLibraryManager,
    private val songsPlayed: MutableIntState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends while collecting; a newer history list cancels any unfinished update.
        localLibraryManager.fullHistory.collectLatest(SongsPlayedUpdater(songsPlayed))
    }
}
