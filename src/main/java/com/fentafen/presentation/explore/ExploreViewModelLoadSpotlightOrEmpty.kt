/*
 * Routes spotlight loading through remoteOrDefault under the "spotlight" label, giving an empty
 * list as its default.
 */
package com.fentafen.presentation.explore

import com.fentafen.domain.model.Track

internal suspend fun ExploreViewModel.loadSpotlightOrEmpty(chosenTaste: String?, chosenSpotlight: String): List<Track> =
    remoteOrDefault("spotlight", emptyList()) { loadSpotlightTracks(chosenTaste, chosenSpotlight) }
