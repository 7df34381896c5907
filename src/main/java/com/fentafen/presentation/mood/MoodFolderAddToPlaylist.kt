/*
 * Binds one track to the add-to-playlist callback as a no-argument action.
 */
package com.fentafen.presentation.mood

import com.fentafen.domain.model.Track

internal class MoodFolderAddToPlaylist(
    private val onAddToPlaylist: (Track) -> Unit,
    private val track: Track
) : () -> Unit {
    override fun invoke() {
        onAddToPlaylist(track)
    }
}
