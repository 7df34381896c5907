/*
 * Stores the size of each received playlist list in a Compose integer state, so an empty list
 * shows zero.
 */
package com.fentafen.presentation.profile

import androidx.compose.runtime.MutableIntState
import com.fentafen.data.local.db.PlaylistEntity

internal class PlaylistCountUpdater(private val playlistCount: MutableIntState) : suspend (List<PlaylistEntity>) -> Unit {
    override suspend fun invoke(value: List<PlaylistEntity>) {
        playlistCount.intValue = value.size
    }
}
