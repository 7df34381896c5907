/*
 * Drives HomeViewModel against the app's shared repository and the class-wide replacement catalog,
 * giving each model a fresh HomeShelvesCache and RecentTracksStore. Tests seed the shelf cache,
 * build a model, then poll with waitFor until its state reaches the expected shape. Freshness is
 * judged through HomeShelvesStaleCheck, and a reload writes its result back to the cache for the
 * next cold start. The other tests cover mood chips, the country picker, see-all paging, remote
 * playlists, the shelf click handler and the search field's recent queries.
 */
package com.fentafen.presentation.home

import com.fentafen.FentaFenApplication
import com.fentafen.data.local.HomeShelvesCache
import com.fentafen.data.local.RecentTracksStore
import com.fentafen.domain.model.Track
import com.fentafen.presentation.search.SearchViewModel
import com.fentafen.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.ReplacementServerRule

/** Jobs H1-H5 through HomeViewModel, the app's repository and the replacement catalog hosts. */
@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    /**
     * Getters, so each use reads the application's current dependencies and context rather than
     * values captured when the test object was built.
     */
    private val deps get() = FentaFenApplication.dependencies
    private val context get() = RuntimeEnvironment.getApplication()
    private val cached = listOf(Track("cached1", "Cached One", "Someone"), Track("cached2", "Cached Two", "Someone"))

    private fun viewModel() = HomeViewModel(
        deps.musicRepository,
        homeShelvesCache = HomeShelvesCache(context),
        recentTracksStore = RecentTracksStore(context),
        localLibraryManager = deps.localLibraryManager,
    )

    /**
     * Settled means neither the first load nor a refresh is running and the trending shelf has
     * tracks.
     */
    private fun loaded(model: HomeViewModel) = model.state.value.let { !it.isLoading && !it.isRefreshing && it.trending.isNotEmpty() }

    @Test
    fun freshCachedShelvesShowAtColdStartWithoutAReload() {
        // Saved without a savedAt, unlike the stale case below, which sets it seven hours back.
        HomeShelvesCache(context).save(HomeShelvesCache.CachedShelves(spotlightTrack = cached[0], quickPicks = cached, trending = cached))
        val model = viewModel()
        assertFalse(runBlocking { HomeShelvesStaleCheck(model).check() })
        // The featured playlists still arrive from the catalog, while quick picks and the
        // spotlight keep their cached values.
        waitFor { model.state.value.featuredPlaylists.any { it.id.startsWith("VL") } }
        assertEquals(cached, model.state.value.quickPicks)
        assertEquals(cached[0], model.state.value.spotlightTrack)
        assertFalse(model.state.value.isLoading)
    }

    @Test
    fun staleCachedShelvesShowFirstThenReload() {
        // 7 × 3,600,000 ms = 25,200,000 ms before now.
        val sevenHoursAgo = System.currentTimeMillis() - 7 * 3_600_000L
        HomeShelvesCache(context).save(HomeShelvesCache.CachedShelves(quickPicks = cached, trending = cached, savedAt = sevenHoursAgo))
        val model = viewModel()
        // Checked right after construction with no wait, so the cached shelves are in state before
        // any reload result.
        assertEquals(cached, model.state.value.quickPicks)
        assertTrue(runBlocking { HomeShelvesStaleCheck(model).check() })
        // Waits until the reload has replaced the cached quick picks and the model has settled.
        waitFor { loaded(model) && model.state.value.quickPicks != cached }
        // Once the second stage is in, the reloaded feed is what the next cold start shows.
        waitFor { HomeShelvesCache(context).load()?.quickPicks != cached }
        assertEquals(model.state.value.quickPicks, HomeShelvesCache(context).load()!!.quickPicks)
        // Once the reload is saved, the cache counts as fresh again.
        assertFalse(runBlocking { HomeShelvesStaleCheck(model).check() })
    }

    @Test
    fun theFeedFillsItsShelvesFromTheCatalog() {
        val model = viewModel()
        waitFor { loaded(model) && model.state.value.newReleasesRanked.isNotEmpty() && model.state.value.moodShelves.isNotEmpty() }
        val state = model.state.value
        assertNotNull(state.spotlightTrack)
        assertTrue(state.quickPicks.isNotEmpty())
        assertTrue(state.suggestedForYou.isNotEmpty())
        // uniqueTracks leaving the list unchanged means trending holds no duplicates.
        assertEquals(state.trending, HomeContentRules.uniqueTracks(state.trending))
        assertTrue(state.playCounts.getValue(state.spotlightTrack!!.id).endsWith(" plays"))
        assertTrue(state.featuredPlaylists.any { it.title == "Monsoon Letters" && it.trackCount == 4 })
        assertNull(state.errorMessage)
        waitFor { model.state.value.speedDial.isNotEmpty() && model.state.value.livePerformances.isNotEmpty() }
        model.refresh()
        // refresh sets isRefreshing synchronously, before any waiting.
        assertTrue(model.state.value.isRefreshing)
        waitFor { loaded(model) }
    }

    @Test
    fun aMoodChipShowsItsTracksAndTheCountryPickerReloads() {
        val model = viewModel()
        waitFor { loaded(model) }
        model.selectMoodFilter("Bhangra")
        assertTrue(model.state.value.isMoodLoading)
        waitFor { !model.state.value.isMoodLoading }
        assertTrue(model.state.value.moodTracks.any { it.title == "Bhangra Beat" })
        // Selecting the chip that is already selected clears the selection.
        model.selectMoodFilter("Bhangra")
        assertNull(model.state.value.selectedMoodFilter)

        model.showCountryPicker(true)
        model.selectCountry(SUPPORTED_COUNTRIES.first { it.id == "us" })
        // Choosing a country closes the picker at once; the reload it starts is awaited below.
        assertFalse(model.state.value.showCountryPicker)
        // The replacement catalog's US feed has quick picks only by these two artists.
        waitFor { loaded(model) && model.state.value.quickPicks.all { it.artist in setOf("The Velvet Lanterns", "Nova Reyes") } }
        assertEquals("us", model.state.value.selectedCountry.id)
    }

    @Test
    fun seeAllPagesThroughACategory() {
        val model = viewModel()
        waitFor { loaded(model) }
        model.openSeeAllCategory(SeeAllCategory.Trending)
        // categoryId is set before the first page finishes loading.
        assertEquals("trending", model.categoryState.value.categoryId)
        waitFor { !model.categoryState.value.isLoading }
        val first = model.categoryState.value.tracks
        assertTrue(first.size >= model.state.value.trending.size)
        model.loadMoreSeeAll()
        waitFor { !model.categoryState.value.isLoading }
        val more = model.categoryState.value.tracks
        // A second page appends: the first page stays as the prefix, and the whole list has no
        // duplicates.
        assertEquals(first, more.take(first.size))
        assertEquals(more, HomeContentRules.uniqueTracks(more))
        model.clearSeeAllCategory()
        assertNull(model.categoryState.value.categoryId)
    }

    @Test
    fun aFeaturedPlaylistOpensWithItsTracks() {
        val model = viewModel()
        waitFor { model.state.value.featuredPlaylists.any { it.title == "Monsoon Letters" } }
        model.openRemotePlaylist(model.state.value.featuredPlaylists.first { it.title == "Monsoon Letters" })
        waitFor { !model.remotePlaylistState.value.isLoading }
        assertEquals(
            setOf("Baarish Ki Chitthi", "Bheegi Sadak", "Saath Chalein", "Monsoon Letters"),
            model.remotePlaylistState.value.tracks.map { it.title }.toSet(),
        )
        // A reference playlist is found by its title and subtitle.
        model.openRemotePlaylist(REMOTE_PLAYLIST_REFERENCES.first())
        waitFor { !model.remotePlaylistState.value.isLoading }
        assertTrue(model.remotePlaylistState.value.tracks.isNotEmpty())
        model.closeRemotePlaylist()
        assertNull(model.remotePlaylistState.value.playlist)
    }

    @Test
    fun aShelfTapQueuesTheWholeShelf() {
        val tracks = listOf(Track("1", "One", "A"), Track("2", "Two", "B"))
        val shelf = HomeMoodShelf("k", "Title", "Sub", "Mood", tracks)
        var queued: Pair<List<Track>, Int>? = null
        var single: Track? = null
        // The handler is built for one shelf. A track on that shelf queues the whole shelf from
        // its index; any other track goes to the single-track callback.
        val handler = ShelfTrackClickHandler(shelf, { list, index -> queued = list to index }, { single = it })
        handler(tracks[1])
        assertEquals(tracks to 1, queued)
        handler(Track("3", "Elsewhere", "C"))
        assertEquals("3", single?.id)
    }

    @Test
    fun theSearchFieldSearchesAndKeepsRecentQueries() {
        val search = SearchViewModel(deps.musicRepository)
        // The click objects are invoked directly; this runs the search and records the query among
        // the recent ones.
        SuggestionClick(search, "jugnu")()
        waitFor { search.state.value.results.any { it.title == "Jugnu" } }
        waitFor { "jugnu" in search.state.value.recentQueries }
        RecentSearchRemove(search, "jugnu")()
        waitFor { "jugnu" !in search.state.value.recentQueries }
    }

    /**
     * One replacement server for the whole class, started before the first test and shared by all
     * of them.
     */
    companion object {
        @ClassRule
        @JvmField
        val server = ReplacementServerRule()
    }
}
