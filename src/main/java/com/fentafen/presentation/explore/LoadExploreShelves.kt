/*
 * Builds the four explore shelves for one refresh round. The round number picks rotating queries,
 * and four remote loads start in parallel. Each result is merged with the matching shelf from the
 * previous state through rotateShelf. All four shelves are then written into _state in a single
 * copy. Finally, the shown track keys are moved to the end of seenTrackKeys, which is trimmed from
 * the front down to 500 entries.
 */
package com.fentafen.presentation.explore

import com.fentafen.presentation.home.HomeContentRules
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun ExploreViewModel.loadExploreShelves(
    round: Int,
    previous: ExploreState,
    force: Boolean
) = coroutineScope {
    val spotlightQueries = listOf(
        "global trending ${HomeContentRules.currentMonth()}",
        "billboard hot 100",
        "top songs viral",
        "international music hits"
    )
    val viralQueries = listOf(
        "viral phonk synthwave underground hits",
        "cyberpunk phonk bass",
        "tiktok viral music",
        "deep underground phonk"
    )
    // The round number cycles through the list; for example, round 5 with four queries gives index
    // 1, the second query.
    val viralQuery = viralQueries[round % viralQueries.size]
    // Falls back to "IN" when no preferred language is stored, and both releases and charts use
    // this country.
    val releaseCountry = releaseCountry(musicRepository.getPreferredLanguage() ?: "IN")
    val personalizationProfile = personalizationEngine?.getPersonalizedTasteProfile()
    val personalizedQueries = buildList {
        personalizationProfile?.topArtists.orEmpty().forEach { artist ->
            add("$artist top hits")
            add("similar to $artist")
        }
        addAll(personalizationProfile?.recommendationQueries.orEmpty())
    }.distinct()
    // This is null when there is no profile or it yields no queries; distinct above stops repeated
    // queries from taking extra turns in the rotation.
    val personalizedQuery = personalizedQueries.takeIf { it.isNotEmpty() }?.let { it[round % it.size] }
    val spotlightQuery = spotlightQueries[round % spotlightQueries.size]

    val spotlightDeferred = async {
        // A failed load turns into an empty list, so one failing source leaves the other shelves
        // filled.
        remoteOrDefault(emptyList()) {
            loadSpotlightOrEmpty(personalizedQuery, spotlightQuery)
        }
    }
    val releasesDeferred = async {
        remoteOrDefault(emptyList()) {
            loadReleasesOrEmpty(releaseCountry, force)
        }
    }
    val chartsDeferred = async {
        remoteOrDefault(emptyList()) {
            loadChartsOrEmpty(releaseCountry)
        }
    }
    val viralDeferred = async {
        remoteOrDefault(emptyList()) {
            loadViralOrEmpty(viralQuery)
                .distinctBy { HomeContentRules.trackKey(it) }
        }
    }

    val freshSpotlight = spotlightDeferred.await()
    val spotlightTracks = rotateShelf(
        candidates = freshSpotlight.filter {
            // Tracks with artwork are preferred, but the whole list is kept if none have any, so
            // missing art never empties the shelf.
            !it.albumArtUrl.isNullOrBlank()
        }.ifEmpty { freshSpotlight },
        previous = previous.spotlightTracks,
        limit = 6
    )

    val freshReleases = releasesDeferred.await()
    val newReleases = rotateShelf(
        candidates = freshReleases,
        previous = previous.newReleases.filter {
            // Old releases from the previous state are dropped before rotation, so only recent
            // ones can carry over.
            HomeContentRules.hasRecentReleaseDate(it)
        },
        limit = 20
    )

    val freshCharts = chartsDeferred.await()
    val charts = rotateShelf(
        candidates = freshCharts,
        previous = previous.charts,
        limit = 20
    )

    val freshViralRadar = viralDeferred.await()
    val viralRadar = rotateShelf(
        candidates = freshViralRadar,
        previous = previous.viralRadar,
        limit = 20
    )

    _state.value = _state.value.copy(
        spotlightTracks = spotlightTracks,
        newReleases = newReleases,
        charts = charts,
        viralRadar = viralRadar
    )

    // Move shown keys to the end so the oldest ones are trimmed first
    (spotlightTracks + newReleases + charts + viralRadar)
        .forEach { track ->
            val key = HomeContentRules.trackKey(track)
            seenTrackKeys.remove(key)
            seenTrackKeys.add(key)
        }
    while (seenTrackKeys.size > 500) {
        seenTrackKeys.remove(seenTrackKeys.first())
    }
}
