/*
 * Loads the home feed for HomeViewModel in two stages. The first stage fetches the trending and
 * quick-pick shelves, picks a spotlight, and publishes them with loading turned off. The second
 * stage fetches four secondary lanes concurrently and publishes them together. Each shelf is
 * merged with the previous state's shelf through selectTrackShelf, and shown tracks are remembered
 * so that later rounds can rotate away from them.
 */
package com.fentafen.presentation.home

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun HomeViewModel.loadCompletedContent(
        country: CountryInfo,
        rotationRound: Int,
        hadEmptySection: Ref.BooleanRef,
        previousState: HomeState
    ): Boolean {
        // Only the first query after rotating by rotationRound seeds the trending fetch, so the
        // round decides which country query leads.
        val baseTrendingQuery = trendingQueries(country).rotatedQueries(rotationRound).first()
        val (trending, quickPicks) = coroutineScope { loadTrendingPair(country, baseTrendingQuery, rotationRound) }
        // The flag is assigned here and only OR-ed afterwards, so the caller sees true if any
        // section of either stage came back empty.
        hadEmptySection.element = trending.isEmpty() || quickPicks.isEmpty()
        val spotlightTrack = previousState.spotlightTrack
        val newTrending = selectTrackShelf(trending, previousState.trending, 24)
        val newQuickPicks = selectTrackShelf(quickPicks, previousState.quickPicks, 30)
        // Pick a new spotlight, avoiding the previous one and tracks already seen this session
        val spotlight = (HomeContentRules.uniqueTracks(newQuickPicks + newTrending).let { shelf ->
            HomeContentRules.rotate(
                shelf,
                listOfNotNull(spotlightTrack).map { HomeContentRules.trackKey(it) },
                sessionSeenTrackKeys.toList(),
                1,
                HomeContentRules::trackKey
            ).firstOrNull()
        } ?: spotlightTrack)
        // Publishing before the secondary lanes load ends the loading state early, so these
        // shelves show while the rest is still fetched.
        _state.value = _state.value.copy(
            spotlightTrack = spotlight,
            quickPicks = newQuickPicks,
            trending = newTrending,
            isLoading = false
        )
        rememberShownTracks(newTrending + newQuickPicks)
        val historyHeat = musicRepository.getListeningHistoryQueries()
        val personalProfile = personalizationEngine?.getPersonalizedTasteProfile()
        val recentKeys = musicRepository.getRecentlyPlayedKeys()
        val personalSignals = (personalProfile?.topArtists.orEmpty().flatMap { artist ->
            listOf("$artist top hits", "$artist songs mix", "similar to $artist")
        } + personalProfile?.recommendationQueries.orEmpty() + historyHeat).distinct()
        // Any personal signal at all replaces the country's secondary queries, which are the
        // fallback only when profile and history yield nothing.
        val recommendationQueries = (if (personalSignals.isEmpty()) country.secondaryQueries else personalSignals).rotatedQueries(rotationRound)
        // coroutineScope waits for all four lanes, and a failure in one cancels the others and
        // propagates.
        val lane = coroutineScope {
            val forYou = async { loadForYouTracks(recommendationQueries) }
            val releases = async { loadReleaseTracks(country, rotationRound) }
            val live = async { loadLiveTracks(country, rotationRound) }
            val playlists = async { loadPlaylists(previousState) }
            HomeViewModel.SecondaryContent(
                forYou = forYou.await(),
                releases = releases.await(),
                live = live.await(),
                playlists = playlists.await()
            )
        }
        hadEmptySection.element = hadEmptySection.element || lane.forYou.isEmpty() || lane.releases.isEmpty() || lane.live.isEmpty() || lane.playlists.isEmpty()
        val freshForYou = lane.forYou.filterNot { HomeContentRules.trackKey(it) in recentKeys }
        // If filtering out recently played tracks leaves nothing, the unfiltered lane is used
        // instead of an empty shelf.
        val forYou = selectTrackShelf(freshForYou.ifEmpty { lane.forYou }, previousState.forYouRecommendations, 20)
        val releases = selectTrackShelf(lane.releases, previousState.newReleasesRanked, 30)
        // Only previous tracks passing isLiveCandidate are carried into the live shelf.
        val live = selectTrackShelf(lane.live, previousState.livePerformances.filter(HomeContentRules::isLiveCandidate), 12)
        _state.value = _state.value.copy(
            forYouRecommendations = forYou,
            suggestedForYou = selectTrackShelf(forYou, previousState.suggestedForYou, 12),
            featuredPlaylists = lane.playlists.ifEmpty { previousState.featuredPlaylists },
            newReleasesRanked = releases,
            livePerformances = live,
            playCounts = generateRealisticPlayCounts(newTrending + newQuickPicks + forYou + releases + live)
        )
        rememberShownTracks(forYou + releases + live)
        persistShelves()
        return true
}
