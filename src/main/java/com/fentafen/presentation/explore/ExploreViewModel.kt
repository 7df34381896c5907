/*
 * Holds the state for the Explore screen and fills it from remote sources in coroutines on
 * viewModelScope. load runs once unless forced: it waits briefly while background traffic should
 * yield, fetches a trending spotlight and dated releases in parallel, rotates the spotlight
 * against the previous shelf and every key already shown, then fills the remaining shelves.
 * Release results are cached per country for fifteen minutes in fields that loadOfficialReleases
 * and fetchDatedReleases share. Audius tabs are fetched on demand, and generation counters stop an
 * older job from clearing a loading flag that a newer job still owns.
 */
package com.fentafen.presentation.explore

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentafen.core.network.NetworkFocusManager
import com.fentafen.data.analytics.PersonalizationEngine
import com.fentafen.data.remote.AudiusArtist
import com.fentafen.data.remote.AudiusPlaylist
import com.fentafen.data.remote.AudiusService
import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.MusicRepository
import com.fentafen.presentation.home.HomeContentRules
import com.fentafen.presentation.home.SUPPORTED_COUNTRIES
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient

class ExploreViewModel(
    internal val musicRepository: MusicRepository,
    internal val releaseClient: OkHttpClient? = null,
    internal val personalizationEngine: PersonalizationEngine? = null,
) : ViewModel() {
    /**
     * Each update copies the current value, so fields set by another job stay intact unless this
     * copy overwrites them.
     */
    internal val _state = mutableStateOf(ExploreState())
    val state: State<ExploreState> = _state
    val officialReleases = mutableStateOf<List<Track>>(emptyList())
    val isOfficialReleasesLoading = mutableStateOf(false)

    /**
     * Set only after a load reaches its shelves; it makes later non-forced load calls return at
     * once and turns the next forced run into a refresh.
     */
    private var hasLoaded = false
    /**
     * With officialLoadedAt, this forms the fifteen-minute release cache that is checked in two
     * places.
     */
    private var officialCountry: String? = null
    private var officialLoadedAt = 0L
    private var loadJob: Job? = null
    private var officialJob: Job? = null
    /**
     * Bumped for each new release fetch; only the job holding the latest value clears
     * isOfficialReleasesLoading.
     */
    private var officialGeneration = 0
    private var discoveryRound = 0
    /**
     * Keys of every spotlight track shown in this ViewModel; it only grows and is passed to
     * rotation as history.
     */
    internal val seenTrackKeys = mutableSetOf<String>()

    fun selectFilter(filter: String) {
        // Only ids found in EXPLORE_FILTERS are stored; any other value is ignored.
        if (EXPLORE_FILTERS.any { it.id == filter }) {
            _state.value = _state.value.copy(selectedFilter = filter)
        }
    }

    fun loadOfficialReleases(client: OkHttpClient, countryCode: String) {
        val country = releaseCountry(countryCode)
        // For the same country within 900,000 ms, no request is made; the cached list is only
        // re-filtered, so releases that have aged past the recent-date rule drop out.
        if (
            country == officialCountry &&
            System.currentTimeMillis() - officialLoadedAt < 15 * 60 * 1000L
        ) {
            officialReleases.value = officialReleases.value.filter(HomeContentRules::hasRecentReleaseDate)
            return
        }
        officialJob?.cancel()
        val generation = ++officialGeneration
        officialJob = viewModelScope.launch {
            isOfficialReleasesLoading.value = true
            try {
                officialReleases.value = fetchDatedReleases(client, country)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                Log.w(TAG, "Unable to load official releases", cause)
                // On failure the old list is kept, trimmed to releases that are still recent.
                officialReleases.value = officialReleases.value.filter(HomeContentRules::hasRecentReleaseDate)
            } finally {
                // A cancelled older job also runs this finally; the generation check keeps it from
                // clearing the flag while the newer job is still loading.
                if (generation == officialGeneration) isOfficialReleasesLoading.value = false
            }
        }
    }

    /**
     * Matches by id or name, ignoring case. No match and the "global" entry both give "US"; an
     * entry with id "de" would give "DE".
     */
    internal fun releaseCountry(preference: String): String = SUPPORTED_COUNTRIES
        .firstOrNull { it.id.equals(preference, ignoreCase = true) || it.name.equals(preference, ignoreCase = true) }
        ?.id
        ?.takeUnless { it == "global" }
        ?.uppercase(Locale.ROOT)
        ?: "US"

    /**
     * The force flag from load skips the cache check. Any fetched list, including the empty
     * fallback, is deduplicated, filtered to recent dates and stored with a new timestamp, so it
     * then serves the next fifteen minutes.
     */
    internal suspend fun fetchDatedReleases(client: OkHttpClient, country: String, force: Boolean = false): List<Track> {
        if (!force && country == officialCountry && System.currentTimeMillis() - officialLoadedAt < 15 * 60 * 1000L) {
            return officialReleases.value.filter(HomeContentRules::hasRecentReleaseDate)
        }
        return HomeContentRules.uniqueTracks(
            remoteOrDefault("dated releases", emptyList()) { fetchNewReleases(client, country) }
                .filter(HomeContentRules::hasRecentReleaseDate)
        ).also { feed ->
            officialCountry = country
            officialLoadedAt = System.currentTimeMillis()
            officialReleases.value = feed
        }
    }

    // ── Audius tabs (lazy-loaded) ────────────────────────────────────────────

    val audiusTracks = mutableStateOf<List<Track>>(emptyList())
    val audiusArtists = mutableStateOf<List<AudiusArtist>>(emptyList())
    val audiusPlaylists = mutableStateOf<List<AudiusPlaylist>>(emptyList())
    val isAudiusLoading = mutableStateOf(false)
    private var audiusGeneration = 0

    /**
     * Each tab is fetched only while its list is empty, so a loaded tab stays cached for the
     * ViewModel's life, and a failed one is tried again on the next call. An index outside 0..2
     * fetches nothing but still sets and clears the flag.
     */
    fun loadAudiusTab(client: OkHttpClient, tabIndex: Int) {
        val generation = ++audiusGeneration
        viewModelScope.launch {
            isAudiusLoading.value = true
            try {
                when (tabIndex) {
                    0 -> if (audiusTracks.value.isEmpty()) audiusTracks.value = AudiusService.getTrendingTracks(client, limit = 50)
                    1 -> if (audiusArtists.value.isEmpty()) audiusArtists.value = AudiusService.getTrendingArtists(client, limit = 30)
                    2 -> if (audiusPlaylists.value.isEmpty()) audiusPlaylists.value = AudiusService.getTrendingPlaylists(client, limit = 30)
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                Log.w(TAG, "Unable to load Audius discovery data", cause)
            } finally {
                // Only the newest tab's fetch clears the loading flag, as for official releases.
                if (generation == audiusGeneration) isAudiusLoading.value = false
            }
        }
    }

    fun load(force: Boolean = false) {
        // A running load is never restarted, even by a forced call.
        if (hasLoaded && !force) return
        loadJob?.takeIf { it.isActive }?.let { return }
        // Captured before the launch so rotation compares against the shelf shown before this
        // round.
        val previous = _state.value
        // The postfix increment hands out the old value, so the first round is 0.
        val round = discoveryRound++
        loadJob = viewModelScope.launch {
            // The first load shows the full loading state; a forced reload after success shows the
            // refresh indicator instead.
            _state.value = _state.value.copy(
                isLoading = !hasLoaded,
                isRefreshing = hasLoaded && force,
                errorMessage = null,
            )
            try {
                var deferredChecks = 0
                // At most ten waits of 300 ms, about three seconds, then loading continues whether
                // or not traffic still should yield.
                while (
                    NetworkFocusManager.shouldYieldBackgroundNetwork() &&
                    deferredChecks++ < 10
                ) {
                    delay(300L)
                }
                coroutineScope {
                    // Without releaseClient, the spotlight and release stage is skipped and only
                    // the shelves are loaded.
                    val client = releaseClient ?: return@coroutineScope
                    val spotlight = async {
                        remoteOrDefault("spotlight", emptyList<Track>()) { AudiusService.getTrendingTracks(client, 50) }
                    }
                    val releases = async { fetchDatedReleases(client, officialCountry ?: "US", force) }
                    // If the spotlight fetch failed or timed out, the empty list makes rotateShelf
                    // keep the previous shelf.
                    val shelf = rotateShelf(spotlight.await(), previous.spotlightTracks, 50)
                    seenTrackKeys += shelf.map(HomeContentRules::trackKey)
                    _state.value = _state.value.copy(
                        spotlightTracks = shelf,
                        newReleases = releases.await(),
                    )
                }
                // Then all four shelves; one that comes back empty keeps what the first stage
                // showed.
                loadExploreShelves(round, _state.value, force)
                hasLoaded = true
                val loaded = _state.value
                // Only spotlight, new releases and charts decide whether the error text is shown.
                if (
                    loaded.spotlightTracks.isEmpty() &&
                    loaded.newReleases.isEmpty() &&
                    loaded.charts.isEmpty()
                ) {
                    _state.value = _state.value.copy(
                        errorMessage = "Couldn't load Discover. Check your connection and pull down to retry.",
                    )
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                Log.e(TAG, "Unable to load Explore", cause)
                _state.value = _state.value.copy(
                    errorMessage = "Couldn't load Discover. Pull down to retry.",
                )
            } finally {
                // Runs on success, failure and cancellation, so neither indicator is left on.
                _state.value = _state.value.copy(isLoading = false, isRefreshing = false)
            }
        }
    }

    fun refresh() = load(true)

    override fun onCleared() {
        super.onCleared()
        loadJob?.cancel()
        officialJob?.cancel()
    }

    /**
     * Deduplicated candidates are rotated using the previous shelf's keys and the whole seen
     * history, capped at limit.
     */
    internal fun rotateShelf(candidates: List<Track>, previous: List<Track>, limit: Int): List<Track> {
        val fresh = HomeContentRules.uniqueTracks(candidates)
        if (fresh.isEmpty()) return HomeContentRules.uniqueTracks(previous).take(limit)
        return HomeContentRules.rotate(
            fresh,
            previous.map(HomeContentRules::trackKey),
            seenTrackKeys.toList(),
            limit,
            HomeContentRules::trackKey,
        )
    }

    /**
     * Runs block under a 15-second timeout. A timeout, a null result or any other exception yields
     * fallback, while cancellation is rethrown so the caller's job still stops.
     */
    internal suspend fun <T> remoteOrDefault(name: String, fallback: T, block: suspend () -> T): T = try {
        withTimeoutOrNull(15_000L) { block() } ?: fallback
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        Log.w(TAG, "Unable to load $name", cause)
        fallback
    }

    private companion object {
        const val TAG = "ExploreViewModel"
    }
}
