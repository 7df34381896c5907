/*
 * Receives each emitted playlist list and stores it in a Compose MutableState, so composables
 * reading playlists recompose with the latest list.
 */
package com.fentafen.presentation.playlist

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class AddToPlaylistSheetPlaylistsCollector(private val playlists: MutableState<List<com.fentafen.data.local.db.PlaylistEntity>>) : FlowCollector<List<com.fentafen.data.local.db.PlaylistEntity>> {
    override suspend fun emit(value: List<com.fentafen.data.local.db.PlaylistEntity>) {
        playlists.value = value
}
}
