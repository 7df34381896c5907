/*
 * Wraps viral-track loading in remoteOrDefault under the "viral" label, defaulting to an empty
 * list.
 */
package com.fentafen.presentation.explore

import com.fentafen.domain.model.Track

internal suspend fun ExploreViewModel.loadViralOrEmpty(chosenViral: String): List<Track> =
    remoteOrDefault("viral", emptyList()) { loadViralTracks(chosenViral) }
