/*
 * Builds one track mix per top artist concurrently, dropping empty mixes but keeping artist order.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun fetchMixes(topArtists: List<String>, model: HomeViewModel): List<List<Track>> = coroutineScope {
        // All async calls start before any await.
        topArtists.mapIndexed { i, artist ->
            async { fetchMixTracks(i, artist, model) }
        }.mapNotNull { deferred -> deferred.await().takeIf { it.isNotEmpty() } }
    }
