/*
 * Stores the set of ids from each emitted track list in offlineIds; ids a, b, a give {a, b}.
 */
package com.fentafen.presentation.playlist

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class PlaylistDetailOfflineIdsCollector(private val offlineIds: MutableState<Set<String>>) : FlowCollector<List<com.fentafen.domain.model.Track>> {
    override suspend fun emit(value: List<com.fentafen.domain.model.Track>) {
        offlineIds.value = value.map { it.id }.toSet()
}
}
