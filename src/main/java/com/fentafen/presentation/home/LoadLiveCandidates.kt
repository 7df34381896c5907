/*
 * Wraps the concert load in remoteOrDefault with an empty default, then keeps only the tracks
 * HomeContentRules.isLiveCandidate accepts.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

suspend fun loadLiveCandidates(
    model: HomeViewModel,
    country: CountryInfo,
    round: Int,
): List<Track> = model
    .remoteOrDefault("live performances", emptyList()) { loadLiveConcerts(model, country, round) }
    .filter(HomeContentRules::isLiveCandidate)
