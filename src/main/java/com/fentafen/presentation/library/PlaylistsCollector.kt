/*
 * Flow collector that stores each emitted playlist list in a Compose state, so readers of that
 * state always see the latest list.
 */
package com.fentafen.presentation.library

import androidx.compose.runtime.MutableState
import com.fentafen.data.local.db.PlaylistEntity
import kotlinx.coroutines.flow.FlowCollector

internal class PlaylistsCollector(
    private val playlists: MutableState<List<PlaylistEntity>>
) : FlowCollector<List<PlaylistEntity>> {
    override suspend fun emit(value: List<PlaylistEntity>) {
        playlists.value = value
    }
}
