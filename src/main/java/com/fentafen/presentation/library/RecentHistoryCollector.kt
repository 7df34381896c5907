/*
 * Flow collector that writes each emitted recent-history track list into a Compose state,
 * replacing the previous value.
 */
package com.fentafen.presentation.library

import androidx.compose.runtime.MutableState
import com.fentafen.domain.model.Track
import kotlinx.coroutines.flow.FlowCollector

internal class RecentHistoryCollector(
    private val recentHistory: MutableState<List<Track>>
) : FlowCollector<List<Track>> {
    override suspend fun emit(value: List<Track>) {
        recentHistory.value = value
    }
}
