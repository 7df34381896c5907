/*
 * Drives the Home screen by holding three Compose state holders (the feed, an open "see all"
 * category and an open remote playlist), each changed only by replacing it with a copy. Start-up
 * shows the cached shelves and recent plays, then either runs the feed load or, when the cache is
 * fresh, only refreshes playlists and personal shelves; mood shelves load either way. A feed load
 * runs personal shelves (daily mixes, then speed dial) only after the feed has finished, because
 * the speed dial falls back on the quick picks and trending tracks. A rotation counter and a set
 * of session-seen track keys are shared by every loader, so each new round leads with other
 * queries and favours tracks not shown yet. Each user-facing load keeps its Job so a newer request
 * or closing the screen can cancel it.
 */
package com.fentafen.presentation.home

import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentafen.data.analytics.PersonalizationEngine
import com.fentafen.data.local.HomeShelvesCache
import com.fentafen.data.local.RecentTracksStore
import com.fentafen.data.repository.LocalLibraryManager
import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.MusicRepository
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The Home feed: a cold start from the cached shelves, the two-stage feed load, mood shelves and
 * chips, daily mixes, speed dial, recently played, "see all" categories and remote playlists.
 */
class HomeViewModel(
    val musicRepository: MusicRepository,
    val personalizationEngine: PersonalizationEngine? = null,
    val homeShelvesCache: HomeShelvesCache? = null,
    val recentTracksStore: RecentTracksStore? = null,
    private val localLibraryManager: LocalLibraryManager? = null,
) : ViewModel() {
    /**
     * Feed state; callers outside this class must read it through the read-only [state] view.
     */
    internal val _state = mutableStateOf(HomeState())
    val state: State<HomeState> = _state

    /**
     * State of the open "see all" category; reset to a blank value when the category closes.
     */
    internal val _categoryState = mutableStateOf(HomeCategoryState())
    val categoryState: State<HomeCategoryState> = _categoryState

    /**
     * State of the open remote playlist; its stored playlist is what a retry reopens.
     */
    private val _remotePlaylistState = mutableStateOf(RemotePlaylistState())
    val remotePlaylistState: State<RemotePlaylistState> = _remotePlaylistState

    /** Keys of the tracks shown this session, oldest first; rotation prefers tracks not in here. */
    internal val sessionSeenTrackKeys = LinkedHashSet<String>()

    /**
     * Shared by the feed, the mood shelves and "see all", so loading more in a category also moves
     * the feed's next rotation.
     */
    private var rotationRound = 0
    /**
     * Raised by each feed load; only the load whose number still matches clears the loading flags.
     */
    private var loadGeneration = 0
    /**
     * One tracked job per kind of load, so a newer request or clearing can cancel the older one.
     */
    private var loadJob: Job? = null
    private var moodJob: Job? = null
    private var categoryJob: Job? = null
    private var remoteJob: Job? = null

    /** The four secondary lanes of the second feed stage. */
    data class SecondaryContent(
        val forYou: List<Track>,
        val releases: List<Track>,
        val live: List<Track>,
        val playlists: List<HomePlaylistItem>,
    )

    /**
     * Both launches start together. The recent-history collector exists only with a library
     * manager, and it saves each emission to the recent store, when there is one, before passing
     * it on.
     */
    init {
        viewModelScope.launch { initDashboard() }
        localLibraryManager?.let { library ->
            viewModelScope.launch {
                library.recentHistory
                    .onEach { recentTracksStore?.save(it) }
                    .collect(HomeStateUpdater<Track>(this@HomeViewModel))
            }
        }
    }

    /** Shows the cached shelves at once, then reloads the feed when the cache is stale or missing. */
    private suspend fun initDashboard() {
        // [cached] is null when nothing has been saved, and then the feed stays in its loading
        // state until the feed load fills it.
        val (cached, recent) = InitDashboardLoader(this).load()
        if (cached != null) {
            // Play-count labels are made for every track on the cached shelves so that cached
            // cards show a label straight away.
            val shown = listOfNotNull(cached.spotlightTrack) + cached.quickPicks + cached.trending +
                cached.forYouRecommendations + cached.newReleasesRanked + cached.livePerformances
            _state.value = _state.value.copy(
                spotlightTrack = cached.spotlightTrack,
                quickPicks = cached.quickPicks,
                trending = cached.trending,
                forYouRecommendations = cached.forYouRecommendations,
                suggestedForYou = cached.forYouRecommendations.take(12),
                newReleasesRanked = cached.newReleasesRanked,
                livePerformances = cached.livePerformances,
                playCounts = generateRealisticPlayCounts(shown),
                isLoading = false,
            )
        }
        // Recent plays are set even without cached shelves.
        _state.value = _state.value.copy(recentlyPlayed = recent)
        // Fresh cache: no feed load, so playlists and personal shelves, which a feed load would
        // refresh, are loaded here instead.
        if (HomeShelvesStaleCheck(this).check()) {
            loadContent()
        } else {
            viewModelScope.launch {
                val playlists = loadPlaylists(_state.value)
                // An empty playlist result keeps the current playlists instead of clearing them.
                if (playlists.isNotEmpty()) _state.value = _state.value.copy(featuredPlaylists = playlists)
            }
            loadPersonalShelves()
        }
        // Runs in both branches, alongside any feed load.
        loadMoodShelves()
    }

    /** Runs the two-stage feed load unless one is running; [force] shows it as a pull refresh. */
    fun loadContent(force: Boolean = false) {
        // A request made during a running load is dropped, including a pull refresh.
        if (loadJob?.isActive == true) return
        // Snapshot taken before the launch, so the loader sees the shelves and country as they
        // were when the load was requested.
        val previous = _state.value
        // Uses the current round and advances the counter, so the next load starts one query
        // further on.
        val round = rotationRound++
        // A load cancelled by a newer one (a country change) must not clear the newer one's flags.
        val generation = ++loadGeneration
        // Loading shows only when there is nothing to look at; with cached or earlier shelves only
        // the refresh flag (when forced) shows.
        loadJob = viewModelScope.launch {
            _state.value = _state.value.copy(
                isLoading = previous.quickPicks.isEmpty() && previous.trending.isEmpty(),
                isRefreshing = force,
                errorMessage = null,
            )
            // Passed by reference so the loader can report that some shelf came back empty; it is
            // only logged.
            val hadEmptySection = Ref.BooleanRef()
            try {
                loadCompletedContent(previous.selectedCountry, round, hadEmptySection, previous)
                if (hadEmptySection.element) Log.w(TAG, "Some Home shelves came back empty")
                val loaded = _state.value
                // Both main shelves empty counts as a failed load even though no exception was
                // thrown.
                if (loaded.quickPicks.isEmpty() && loaded.trending.isEmpty()) {
                    _state.value = loaded.copy(errorMessage = "Couldn't load Home. Check your connection and pull down to retry.")
                }
                val likely = listOfNotNull(loaded.spotlightTrack) + loaded.quickPicks.take(3)
                // Launched outside this job, so cancelling the load does not stop the warm-up. The
                // warm-up covers the spotlight track and the first three quick picks.
                viewModelScope.launch { warmupLikelyTracks(likely, this@HomeViewModel) }
                // Runs after the feed so the speed dial can fall back on the new quick picks and
                // trending tracks.
                loadPersonalShelves()
            } catch (e: CancellationException) {
                // Rethrown so a cancelled load ends as cancelled instead of showing an error.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Unable to load Home", e)
                _state.value = _state.value.copy(errorMessage = "Couldn't load Home. Pull down to retry.")
            } finally {
                // Example: load 3 is cancelled by a country change that starts load 4; load 3's
                // finally sees 3 ≠ 4 and leaves load 4's flags alone.
                if (generation == loadGeneration) _state.value = _state.value.copy(isLoading = false, isRefreshing = false)
            }
        }
    }

    /** Pull to refresh: the next rotation of every shelf. */
    fun refresh() {
        // If a feed load is already running, only the mood shelves reload.
        loadContent(force = true)
        loadMoodShelves()
    }

    fun selectCountry(country: CountryInfo) {
        // Set first so the new load's snapshot already carries the new country.
        _state.value = _state.value.copy(selectedCountry = country, showCountryPicker = false)
        // A cancelled job stops being active at once, so the guard in loadContent lets the forced
        // reload through.
        loadJob?.cancel()
        loadContent(force = true)
    }

    fun showCountryPicker(show: Boolean) {
        _state.value = _state.value.copy(showCountryPicker = show)
    }

    fun selectHomeTheme(theme: HomeTheme) {
        _state.value = _state.value.copy(currentHomeTheme = theme)
    }

    /** Shows [mood]'s tracks instead of the feed; the selected mood again, or null, goes back. */
    fun selectMoodFilter(mood: String?) {
        // Any earlier mood fetch is cancelled even when only clearing, so a late result cannot
        // bring back a cleared filter.
        moodJob?.cancel()
        if (mood == null || mood == _state.value.selectedMoodFilter) {
            _state.value = _state.value.copy(selectedMoodFilter = null, moodTracks = emptyList(), isMoodLoading = false)
            return
        }
        _state.value = _state.value.copy(selectedMoodFilter = mood, moodTracks = emptyList(), isMoodLoading = true)
        // Calls the top-level function of the same name, which fills the mood tracks and clears
        // the loading flag.
        moodJob = viewModelScope.launch { com.fentafen.presentation.home.selectMoodFilter(mood, this@HomeViewModel) }
    }

    /**
     * Not tracked by a job, so calls made close together can overlap; the one that finishes last
     * wins.
     */
    private fun loadMoodShelves() {
        viewModelScope.launch {
            _state.value = _state.value.copy(isMoodShelvesLoading = true)
            // Each shelf's current track ids, by shelf key, so the fetch can prefer tracks that
            // were not on that shelf before.
            val previousByKey = _state.value.moodShelves.associate { shelf -> shelf.key to shelf.tracks.map { it.id }.toSet() }
            // Uses the counter as it stands now. When called after loadContent, that is already
            // the round after the feed's.
            val shelves = coroutineScope { fetchAllMoodShelves(rotationRound, previousByKey, this@HomeViewModel) }
            // Shelves with no tracks are dropped instead of shown empty.
            _state.value = _state.value.copy(
                moodShelves = shelves.filter { it.second.isNotEmpty() }.map { (spec, tracks) ->
                    HomeMoodShelf(spec.key, spec.title, spec.subtitle, spec.filterMood, tracks)
                },
                isMoodShelvesLoading = false,
            )
        }
    }

    /** Daily mixes from the most played artists, then the speed dial (after the feed, whose picks it may use). */
    private fun loadPersonalShelves() {
        viewModelScope.launch {
            try {
                // Up to 200 recent plays; none without a library manager.
                val history = localLibraryManager?.getRecentHistoryTracks(200).orEmpty()
                val profile = personalizationEngine?.getPersonalizedTasteProfile()
                // Taste-profile artists come first; only when there are none are artists counted
                // across the recent history. Either way at most four are kept.
                val topArtists = profile?.topArtists.orEmpty().ifEmpty {
                    history.groupingBy { it.artist }.eachCount().entries
                        .sortedWith(MixCountComparator<Track>()).map { it.key }
                }.take(4)
                _state.value = _state.value.copy(topArtists = topArtists, dailyMixes = fetchMixes(topArtists, this@HomeViewModel))
                // Speed dial runs after the mixes are stored; an exception in either is logged and
                // leaves the older shelves in place.
                rebuildSpeedDial(history)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Unable to build the personal shelves", e)
            }
        }
    }

    /**
     * Phase 1: the most played recent tracks, newer plays weighing more; phase 2: the saved
     * favourites; phase 3: tracks related to the taste profile, or today's quick picks.
     */
    private suspend fun rebuildSpeedDial(history: List<Track>) {
        // Insertion-ordered, so tracks with equal scores keep their first-seen order for the
        // comparator.
        val scores = LinkedHashMap<String, Pair<Track, Double>>()
        history.forEachIndexed { age, track ->
            val key = HomeContentRules.trackKey(track)
            // Index 0 weighs 1.0, index 20 weighs 0.5 and index 40 weighs about 0.33. A track at
            // indexes 0 and 20 therefore scores 1.5. Repeat plays add up, and the latest Track
            // object for that key is the one kept.
            scores[key] = track to ((scores[key]?.second ?: 0.0) + 1.0 / (1.0 + age / 20.0))
        }
        val phase1 = scores.values.sortedWith(PersonalisedSpeedDialComparator<Track>()).map { it.first }.take(9)
        val profile = personalizationEngine?.getPersonalizedTasteProfile()
        val phase2 = profile?.favoriteTracks.orEmpty().take(9)
        val related = profile?.recommendationQueries.orEmpty()
        // Without recommendation queries the quick picks are used, which is why this runs after
        // the feed.
        val phase3 = (if (related.isEmpty()) _state.value.quickPicks else searchQueries(related)).take(9)
        // Trending tracks only fill gaps. Duplicates across the phases collapse, so the dial has
        // at most nine tracks and fewer when all sources run short.
        val speedDial = HomeContentRules.uniqueTracks(phase1 + phase2 + phase3 + _state.value.trending).take(9)
        _state.value = _state.value.copy(
            speedDialPhase1 = phase1,
            speedDialPhase2 = phase2,
            speedDialPhase3 = phase3,
            speedDial = speedDial,
            speedDialIsPersonalised = phase1.isNotEmpty() || phase2.isNotEmpty(),
        )
        prefetchSpeedDial(this, speedDial)
    }

    // ── See all ───────────────────────────────────────────────────────────────

    fun openSeeAllCategory(category: SeeAllCategory) {
        // Cancelled before the state is replaced, so a late result from the previous category
        // cannot land in this one.
        categoryJob?.cancel()
        val home = _state.value
        // The category opens at once with what the feed already shows, and the load then adds to
        // it.
        val initial = when (category) {
            SeeAllCategory.NewReleases -> home.newReleasesRanked
            SeeAllCategory.Trending -> home.trending
            SeeAllCategory.QuickPicks -> home.quickPicks
            SeeAllCategory.ForYou -> home.forYouRecommendations
            SeeAllCategory.LiveConcerts -> home.livePerformances
            SeeAllCategory.Playlists -> emptyList()
        }
        _categoryState.value = HomeCategoryState(
            categoryId = category.id,
            tracks = initial,
            playlists = if (category.isPlaylists) home.featuredPlaylists else emptyList(),
            isLoading = true,
        )
        loadSeeAll(category)
    }

    /** The next rotation of the open category's queries, added after what is listed. */
    fun loadMoreSeeAll() {
        // Does nothing when no category is open or the open id matches no known category.
        val category = SEE_ALL_CATEGORIES.firstOrNull { it.id == _categoryState.value.categoryId } ?: return
        // Checked before the counter moves, so an ignored tap does not skip a rotation.
        if (categoryJob?.isActive == true) return
        rotationRound++
        _categoryState.value = _categoryState.value.copy(isLoading = true, errorMessage = null)
        loadSeeAll(category)
    }

    private fun loadSeeAll(category: SeeAllCategory) {
        categoryJob = viewModelScope.launch {
            try {
                // Catalog playlists first, then those already listed, then the fixed references.
                // Duplicates keep their first copy, so fresh catalog data wins. Playlists never
                // load more.
                if (category.isPlaylists) {
                    val playlists = (refreshFeaturedPlaylists(_categoryState.value.playlists) +
                        _categoryState.value.playlists + REMOTE_PLAYLIST_REFERENCES).distinctBy { it.id }
                    _categoryState.value = _categoryState.value.copy(playlists = playlists, isLoading = false, reachedLimit = true)
                    return@launch
                }
                val country = _state.value.selectedCountry
                val queries = when (category) {
                    SeeAllCategory.NewReleases -> releaseQueries(country)
                    SeeAllCategory.Trending -> trendingQueries(country)
                    SeeAllCategory.LiveConcerts -> liveQueries(country)
                    // Without a taste profile, "For you" falls back to the country's secondary
                    // queries; "Quick picks" uses those directly.
                    SeeAllCategory.ForYou -> personalQueries().ifEmpty { country.secondaryQueries }
                    else -> country.secondaryQueries
                }
                // Only the live category filters candidates; the others accept every track.
                val accept: (List<Track>) -> List<Track> =
                    if (category.isLiveConcert) { tracks -> tracks.filter(HomeContentRules::isLiveCandidate) } else { tracks -> tracks }
                // Gets the tracks already listed, so new results are added after them.
                val tracks = loadSeeAllTracks(_categoryState.value.tracks, accept, this@HomeViewModel, queries)
                _categoryState.value = _categoryState.value.copy(
                    tracks = tracks,
                    isLoading = false,
                    reachedLimit = tracks.size >= HomeContentRules.SEE_ALL_LIMIT,
                    errorMessage = if (tracks.isEmpty()) "Nothing found here yet." else null,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Unable to load ${category.id}", e)
                _categoryState.value = _categoryState.value.copy(
                    isLoading = false,
                    errorMessage = "Couldn't load more. Check your connection and retry.",
                )
            }
        }
    }

    fun clearSeeAllCategory() {
        categoryJob?.cancel()
        _categoryState.value = HomeCategoryState()
    }

    // ── Remote playlists ──────────────────────────────────────────────────────

    fun openRemotePlaylist(playlist: HomePlaylistItem) {
        remoteJob?.cancel()
        // Replaces the state outright, so nothing from the previous playlist remains while this
        // one loads.
        _remotePlaylistState.value = RemotePlaylistState(playlist = playlist, isLoading = true)
        remoteJob = viewModelScope.launch {
            try {
                // Reference entries have no catalog id, so their tracks come from a search on
                // title and subtitle.
                val tracks = if (playlist.id.startsWith(PLAYLIST_REFERENCE_PREFIX)) {
                    searchQueries(listOf("${playlist.title} ${playlist.subtitle}"))
                } else {
                    HomeContentRules.uniqueTracks(musicRepository.getPlaylistTracks(playlist.id))
                }
                _remotePlaylistState.value = _remotePlaylistState.value.copy(
                    tracks = tracks,
                    isLoading = false,
                    errorMessage = if (tracks.isEmpty()) "This playlist has no playable songs." else null,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Unable to open playlist ${playlist.id}", e)
                _remotePlaylistState.value = _remotePlaylistState.value.copy(
                    isLoading = false,
                    errorMessage = "Couldn't open this playlist. Check your connection and retry.",
                )
            }
        }
    }

    fun retryRemotePlaylist() {
        // Reopens the last requested playlist; nothing happens when none was opened.
        _remotePlaylistState.value.playlist?.let(::openRemotePlaylist)
    }

    fun closeRemotePlaylist() {
        remoteJob?.cancel()
        _remotePlaylistState.value = RemotePlaylistState()
    }

    // ── Feed pieces ───────────────────────────────────────────────────────────

    internal fun trendingQueries(country: CountryInfo): List<String> = listOf(
        "trending ${country.defaultSearchQuery}",
        "top ${country.defaultSearchQuery} ${HomeContentRules.currentMonth()}",
        "viral ${country.defaultSearchQuery}",
    )

    /**
     * The two country-wide queries come first, then one per secondary query.
     */
    internal fun releaseQueries(country: CountryInfo): List<String> = listOf(
        "new ${country.defaultSearchQuery} ${HomeContentRules.currentMonth()}",
        "latest ${country.defaultSearchQuery} releases",
    ) + country.secondaryQueries.map { "new $it" }

    internal fun liveQueries(country: CountryInfo): List<String> = listOf(
        "${country.defaultSearchQuery} live concert",
        "${country.defaultSearchQuery} unplugged live",
    ) + country.secondaryQueries.map { "$it live" }

    /**
     * Each top artist gives a "top hits" query, followed by the recommendation queries, with
     * repeats removed. It is empty without an engine or profile.
     */
    private suspend fun personalQueries(): List<String> {
        val profile = personalizationEngine?.getPersonalizedTasteProfile()
        return (profile?.topArtists.orEmpty().map { "$it top hits" } + profile?.recommendationQueries.orEmpty()).distinct()
    }

    /** [queries] started at position [round] (wrapping), so each round leads with another query. */
    fun rotatedQueries(queries: List<String>, round: Int = rotationRound): List<String> {
        if (queries.isEmpty()) return queries
        // floorMod keeps the start in range for any round, including negative ones. Example: three
        // queries, round 4 → start 1 → [q1, q2, q0].
        val start = Math.floorMod(round, queries.size)
        return queries.drop(start) + queries.take(start)
    }

    /**
     * Lets a query list be rotated in place in a call chain.
     */
    internal fun List<String>.rotatedQueries(round: Int): List<String> = rotatedQueries(this, round)

    /** Searches every query at once; a failing query adds nothing. */
    suspend fun searchQueries(queries: List<String>): List<Track> = coroutineScope {
        // All searches run concurrently in one scope. Since each failure becomes an empty list,
        // only cancellation can fail the whole call. Results are joined in query order before
        // duplicates are removed.
        queries.map { query ->
            async { remoteOrDefault("search \"$query\"", emptyList()) { DiscoverySearchTracks(this@HomeViewModel, query).search() } }
        }.awaitAll().flatten().let(HomeContentRules::uniqueTracks)
    }

    /** [block]'s result, or [fallback] after a failure or 15 s. */
    internal suspend fun <T> remoteOrDefault(name: String, fallback: T, block: suspend () -> T): T = try {
        // A timeout gives null and so the fallback. A block that itself returns null also gives
        // the fallback.
        withTimeoutOrNull(15_000L) { runRemoteBlock(block) } ?: fallback
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that cancelling the caller still stops it.
        throw e
    } catch (e: Exception) {
        Log.w(TAG, "Unable to load $name", e)
        fallback
    }

    /**
     * The loaders below just bind this view model into the feed's loader types and functions.
     */
    internal suspend fun loadCharts(country: CountryInfo): List<Track> = ChartsLoader(this, country).load()

    internal suspend fun loadDiscovery(trendingQuery: String): List<Track> = DiscoveryLoader(this, trendingQuery).load()

    internal suspend fun loadQuick(country: CountryInfo, round: Int): List<Track> = QuickLoader(this, country, round).load()

    /** First stage: charts plus discovery, and the quick picks. */
    internal suspend fun CoroutineScope.loadTrendingPair(country: CountryInfo, trendingQuery: String, round: Int) =
        loadFirstStage(this@HomeViewModel, country, trendingQuery, round)

    internal suspend fun loadForYouTracks(queries: List<String>): List<Track> = loadForYou(this, queries)

    internal suspend fun loadReleaseTracks(country: CountryInfo, round: Int): List<Track> = loadReleases(this, country, round)

    internal suspend fun loadLiveTracks(country: CountryInfo, round: Int): List<Track> = loadLiveCandidates(this, country, round)

    internal suspend fun loadPlaylists(previous: HomeState): List<HomePlaylistItem> =
        com.fentafen.presentation.home.loadPlaylists(this, previous)

    /** The catalog's playlist cards, rotated so the ones shown last time go to the end. */
    internal suspend fun refreshFeaturedPlaylists(previous: List<HomePlaylistItem>): List<HomePlaylistItem> {
        // A failed or slow catalog call gives an empty list. A missing track count shows as 0, and
        // repeated ids keep their first copy.
        val fresh = remoteOrDefault("featured playlists", emptyList()) { musicRepository.getFeaturedPlaylists() }
            .map { HomePlaylistItem(it.id, it.title, it.subtitle, it.thumbnailUrl, it.trackCount ?: 0) }
            .distinctBy(PlaylistItemId)
        // Rotation looks only at last time's ids, not at the session-seen tracks, and keeps at
        // most 12.
        return HomeContentRules.rotate(fresh, previous.map(PreviousPlaylistItemId), emptyList(), 12, PlaylistItemId)
    }

    /** [candidates] rotated against [previous] and this session's shown tracks; [previous] when nothing came. */
    internal fun selectTrackShelf(candidates: List<Track>, previous: List<Track>, limit: Int): List<Track> {
        // A Track can map to a null key; such tracks are skipped when previous keys are collected.
        val key = TrackShelfKey(HomeContentRules)
        val fresh = HomeContentRules.uniqueTracks(candidates)
        // No candidates keeps the previous shelf, trimmed to the limit, so a failed load does not
        // blank it.
        if (fresh.isEmpty()) return HomeContentRules.uniqueTracks(previous).take(limit)
        // Rotation weighs both the shelf's last contents and every track seen this session, oldest
        // first.
        return HomeContentRules.rotate(fresh, previous.mapNotNull(key), sessionSeenTrackKeys.toList(), limit, key)
    }

    /** Moves the tracks' keys to the newest end; the oldest go past 500. */
    internal fun rememberShownTracks(tracks: List<Track>) {
        // Removing and then adding moves an existing key to the newest end of the insertion order.
        tracks.forEach { track ->
            val key = HomeContentRules.trackKey(track)
            sessionSeenTrackKeys.remove(key)
            sessionSeenTrackKeys.add(key)
        }
        // Drops from the oldest end until 500 keys remain.
        while (sessionSeenTrackKeys.size > 500) sessionSeenTrackKeys.remove(sessionSeenTrackKeys.first())
    }

    /**
     * A plays label per track id ("2.4M plays") between 50K and 50M, drawn from the song's key so
     * it is the same on every load.
     */
    internal fun generateRealisticPlayCounts(tracks: List<Track>): Map<String, String> =
        tracks.associate { track ->
            val seed = (HomeContentRules.trackKey(track).hashCode().toLong() and 0x7fffffffL) % 1000L
            // seed 0..999 gives exponents 4.7 to 7.697, which is about 50,118 to 49.8M plays.
            // Example: seed 500 → 10^6.2 ≈ 1,584,893 → "1.6M plays". The seed comes from the
            // song's key, and the map is keyed by track id.
            val plays = Math.pow(10.0, 4.7 + seed / 1000.0 * 3.0).toLong()
            track.id to "${formatPlays(plays)} plays"
        }

    /**
     * Millions and billions get one decimal with a US locale, so the decimal point does not change
     * with the device locale.
     */
    private fun formatPlays(plays: Long): String = when {
        plays >= 1_000_000_000L -> String.format(Locale.US, "%.1fB", plays / 1_000_000_000.0)
        // Below a million, the whole thousands are shown with the rest truncated: 50,118 → "50K".
        plays >= 1_000_000L -> String.format(Locale.US, "%.1fM", plays / 1_000_000.0)
        else -> "${plays / 1_000L}K"
    }

    /** Saves what the feed shows now, for the next cold start. */
    internal fun persistShelves() {
        // Without a cache this does nothing.
        val cache = homeShelvesCache ?: return
        // Saves only the six main shelves; playlists, mood shelves and personal shelves are not
        // cached.
        val shown = _state.value
        com.fentafen.presentation.home.persistShelves(
            cache,
            HomeShelvesCache.CachedShelves(
                spotlightTrack = shown.spotlightTrack,
                quickPicks = shown.quickPicks,
                trending = shown.trending,
                forYouRecommendations = shown.forYouRecommendations,
                newReleasesRanked = shown.newReleasesRanked,
                livePerformances = shown.livePerformances,
            ),
        )
    }

    /**
     * Cancels only the four tracked jobs; the mood-shelf, personal-shelf, playlist and warm-up
     * launches have no handle here.
     */
    override fun onCleared() {
        super.onCleared()
        loadJob?.cancel()
        moodJob?.cancel()
        categoryJob?.cancel()
        remoteJob?.cancel()
    }

    private companion object {
        /**
         * Log tag for every warning and error logged from the view model.
         */
        const val TAG = "HomeViewModel"
    }
}

/** Every "see all" category, to find one by id. */
internal val SEE_ALL_CATEGORIES: List<SeeAllCategory> get() = listOf(
    SeeAllCategory.NewReleases,
    SeeAllCategory.Trending,
    SeeAllCategory.QuickPicks,
    SeeAllCategory.ForYou,
    SeeAllCategory.LiveConcerts,
    SeeAllCategory.Playlists,
)
