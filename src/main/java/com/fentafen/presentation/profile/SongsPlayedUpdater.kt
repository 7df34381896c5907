/*
 * Stores the number of received history entries in a Compose integer state.
 */
package com.fentafen.presentation.profile

import androidx.compose.runtime.MutableIntState
import com.fentafen.data.repository.LocalLibraryManager

internal class SongsPlayedUpdater(
    private val songsPlayed: MutableIntState,
) : suspend (List<LocalLibraryManager.HistoryItem>) -> Unit {
    override suspend fun invoke(history: List<LocalLibraryManager.HistoryItem>) {
        // Entries are counted without deduplication, so each repeat adds one.
        songsPlayed.intValue = history.size
    }
}
