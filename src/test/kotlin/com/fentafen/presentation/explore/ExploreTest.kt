/*
 * Drives ExploreViewModel against the replacement hosts. It covers the full Discover load and
 * filter selection, official releases that depend on the country, the three Audius tabs, podcast
 * episodes resolving to their audio, and composing ExploreScreen inside shared-transition scopes.
 * Each test makes its own view model over the shared repository and client. Loading runs in the
 * background, so tests poll the view model's state with waitFor before asserting. Audio URLs are
 * checked by reading their first four bytes through head().
 */
package com.fentafen.presentation.explore

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import com.fentafen.FentaFenApplication
import com.fentafen.data.remote.PodcastService
import com.fentafen.domain.model.Track
import com.fentafen.idle
import com.fentafen.shownTexts
import com.fentafen.presentation.home.HomeContentRules
import com.fentafen.waitFor
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ReplacementServerRule

/** Jobs X1 and X2 through ExploreViewModel, the Discover services and the replacement hosts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ExploreTest {
    /**
     * A getter, so every use reads the dependencies the application holds at that moment.
     */
    private val deps get() = FentaFenApplication.dependencies

    /**
     * A fresh model per test keeps one test's loaded state from carrying into the next.
     */
    private fun viewModel() = ExploreViewModel(deps.musicRepository, deps.okHttpClient)

    /** The first bytes at [url], fetched through the app's client: a WAV file starts with "RIFF". */
    private fun head(url: String): String = deps.okHttpClient.newCall(Request.Builder().url(url).build()).execute().use {
        // A failed response throws IllegalStateException with the status code and URL, instead of
        // comparing an error page's bytes.
        check(it.isSuccessful) { "HTTP ${it.code} for $url" }
        // copyOf(4) keeps the first four bytes and pads with zero bytes if the body is shorter.
        String(it.body!!.bytes().copyOf(4))
    }

    @Test
    fun discoverFillsReleasesAndChartsAndFiltersSelect() {
        val model = viewModel()
        model.load()
        // Waits for the loading flag to clear and for three shelves to fill before asserting.
        waitFor {
            model.state.value.let {
                !it.isLoading && it.newReleases.isNotEmpty() && it.charts.isNotEmpty() && it.viralRadar.isNotEmpty()
            }
        }
        // The first stage's Audius spotlight stays when the spotlight searches find nothing.
        assertTrue(model.state.value.spotlightTracks.isNotEmpty())
        // Every new release must pass the recent-release date check.
        assertTrue(model.state.value.newReleases.all(HomeContentRules::hasRecentReleaseDate))
        model.selectFilter("CHARTS")
        assertEquals("CHARTS", model.state.value.selectedFilter)
        // An unknown filter id is ignored and the previous selection stays.
        model.selectFilter("NO_SUCH_FILTER")
        assertEquals("CHARTS", model.state.value.selectedFilter)
        // The filter ids and their order are fixed.
        assertEquals(listOf("ALL", "RELEASES", "CHARTS", "VIRAL", "DECADES"), EXPLORE_FILTERS.map { it.id })

        // Each filter shows its own shelf, and the decades filter none but the time machine.
        val own = mapOf(
            "RELEASES" to "New releases", "CHARTS" to "Top right now", "VIRAL" to "Breakout sounds", "DECADES" to "Choose an era",
        )
        // For each filter, DiscoverHub is rendered and exactly one of the four shelf titles, its
        // own, must appear. The failure message prints every text shown.
        own.forEach { (filter, title) ->
            model.selectFilter(filter)
            // The callbacks are no-ops except filter selection, which goes back to the model.
            val texts = shownTexts { DiscoverHub(model.state.value, {}, model::selectFilter, { _, _ -> }, {}, {}, {}, {}) }
            assertEquals(texts.toString(), listOf(title), own.values.filter { it in texts })
        }
    }

    @Test
    fun officialReleasesFollowTheCountry() {
        val model = viewModel()
        // Both a country code ("us") and a country name ("India") are passed, and the release list
        // must switch between them.
        model.loadOfficialReleases(deps.okHttpClient, "us")
        waitFor { !model.isOfficialReleasesLoading.value && model.officialReleases.value.isNotEmpty() }
        val english = setOf("The Velvet Lanterns", "Nova Reyes")
        assertTrue(model.officialReleases.value.all { it.artist in english })
        model.loadOfficialReleases(deps.okHttpClient, "India")
        // The test waits for the English artists to disappear, since the earlier list can still be
        // present while the new load runs.
        waitFor { !model.isOfficialReleasesLoading.value && model.officialReleases.value.none { it.artist in english } }
        assertTrue(model.officialReleases.value.isNotEmpty())
    }

    @Test
    fun audiusTabsLoadAndItsTracksStream() {
        val model = viewModel()
        (0..2).forEach { tab ->
            model.loadAudiusTab(deps.okHttpClient, tab)
            // Each tab is loaded in turn, and the test waits for loading to clear before asking
            // for the next.
            waitFor { !model.isAudiusLoading.value }
        }
        waitFor { model.audiusTracks.value.isNotEmpty() && model.audiusArtists.value.isNotEmpty() && model.audiusPlaylists.value.isNotEmpty() }
        val track = model.audiusTracks.value.first()
        // Audius tracks carry ids prefixed with "audius_", and their streamingUrl must point at
        // WAV audio.
        assertTrue(track.id.startsWith("audius_"))
        assertEquals("RIFF", head(track.streamingUrl!!))
    }

    @Test
    fun aPodcastEpisodeCarriesItsAudio() {
        val client = deps.okHttpClient
        // The first show from the search is used; first() throws if the search finds none.
        val show = runBlocking { PodcastService.searchPodcasts(client, "Monsoon Letters") }.first()
        val episodes = runBlocking { PodcastService.getEpisodes(client, show.id) }
        assertTrue(episodes.isNotEmpty())
        val track: Track = PodcastService.toTrack(episodes.first())
        // The hub's tap hands its episodes to playQueue, whose start resolves the stream this way.
        val url = runBlocking { deps.musicPlayerManager.resolveUrl(track) }
        assertEquals(episodes.first().audioUrl, url)
        assertEquals("RIFF", head(url))
    }

    @OptIn(ExperimentalSharedTransitionApi::class)
    @Test
    fun discoverComposes() {
        val model = viewModel()
        // Started here as well: after an earlier test's composition in the same JVM, Robolectric
        // may not run a new composition's effects (ExploreScreen's own LaunchedEffect load).
        model.load()
        // A real activity is built and set up through Robolectric so that setContent can compose.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var composed = false
        activity.setContent {
            composed = true
            // ExploreScreen needs both a shared-transition scope and an animated-visibility scope,
            // so it is wrapped in both.
            SharedTransitionLayout {
                AnimatedVisibility(visible = true) {
                    ExploreScreen(
                        viewModel = model,
                        onTrackListClick = { _, _ -> },
                        onMoodFolderOpen = {},
                        onBrowseQuery = {},
                        onArtistClick = {},
                        sharedTransitionScope = this@SharedTransitionLayout,
                        animatedVisibilityScope = this@AnimatedVisibility,
                        onPlayNext = {},
                        onAddToQueue = {},
                        onAddToPlaylist = {},
                        onDownloadTrack = {},
                        onDeleteDownload = {},
                    )
                }
            }
        }
        // The flag is set inside the content lambda, so this waits for composition to begin.
        waitFor { composed }
        // Waits for the load started above to finish with charts, then idles so pending
        // composition work runs before the test ends.
        waitFor(60) { model.state.value.let { !it.isLoading && it.charts.isNotEmpty() } }
        idle(1_000)
    }

    companion object {
        /**
         * One replacement server serves every test in the class.
         */
        @ClassRule
        @JvmField
        val server = ReplacementServerRule()
    }
}
