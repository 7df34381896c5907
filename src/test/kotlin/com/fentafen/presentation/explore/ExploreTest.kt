package com.fentafen.presentation.explore

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import com.fentafen.AppDependencies
import com.fentafen.FentaFenApplication
import com.fentafen.data.remote.PodcastService
import com.fentafen.domain.model.Track
import com.fentafen.presentation.home.HomeContentRules
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.ReplacementServer

/** Jobs X1 and X2 through ExploreViewModel, the Discover services and the replacement hosts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ExploreTest {
    private val deps get() = FentaFenApplication.dependencies

    private fun viewModel() = ExploreViewModel(deps.musicRepository, deps.okHttpClient)

    /** Runs the main looper (and real time, for the network) until [done] holds. */
    private fun waitFor(seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    private fun idle(millis: Long) {
        repeat((millis / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    /** The first bytes at [url], fetched through the app's client: a WAV file starts with "RIFF". */
    private fun head(url: String): String = deps.okHttpClient.newCall(Request.Builder().url(url).build()).execute().use {
        check(it.isSuccessful) { "HTTP ${it.code} for $url" }
        String(it.body!!.bytes().copyOf(4))
    }

    @Test
    fun discoverFillsReleasesAndChartsAndFiltersSelect() {
        val model = viewModel()
        model.load()
        waitFor { model.state.value.let { !it.isLoading && it.newReleases.isNotEmpty() && it.charts.isNotEmpty() } }
        // The first stage's Audius spotlight stays when the spotlight searches find nothing.
        assertTrue(model.state.value.spotlightTracks.isNotEmpty())
        assertTrue(model.state.value.newReleases.all(HomeContentRules::hasRecentReleaseDate))
        model.selectFilter("CHARTS")
        assertEquals("CHARTS", model.state.value.selectedFilter)
        model.selectFilter("NO_SUCH_FILTER")
        assertEquals("CHARTS", model.state.value.selectedFilter)
        assertEquals(listOf("ALL", "RELEASES", "CHARTS", "VIRAL", "DECADES"), EXPLORE_FILTERS.map { it.id })
    }

    @Test
    fun officialReleasesFollowTheCountry() {
        val model = viewModel()
        model.loadOfficialReleases(deps.okHttpClient, "us")
        waitFor { !model.isOfficialReleasesLoading.value && model.officialReleases.value.isNotEmpty() }
        val english = setOf("The Velvet Lanterns", "Nova Reyes")
        assertTrue(model.officialReleases.value.all { it.artist in english })
        model.loadOfficialReleases(deps.okHttpClient, "India")
        waitFor { !model.isOfficialReleasesLoading.value && model.officialReleases.value.none { it.artist in english } }
        assertTrue(model.officialReleases.value.isNotEmpty())
    }

    @Test
    fun audiusTabsLoadAndItsTracksStream() {
        val model = viewModel()
        (0..2).forEach { tab ->
            model.loadAudiusTab(deps.okHttpClient, tab)
            waitFor { !model.isAudiusLoading.value }
        }
        waitFor { model.audiusTracks.value.isNotEmpty() && model.audiusArtists.value.isNotEmpty() && model.audiusPlaylists.value.isNotEmpty() }
        val track = model.audiusTracks.value.first()
        assertTrue(track.id.startsWith("audius_"))
        assertEquals("RIFF", head(track.streamingUrl!!))
    }

    @Test
    fun aPodcastEpisodeCarriesItsAudio() {
        val client = deps.okHttpClient
        val show = runBlocking { PodcastService.searchPodcasts(client, "Monsoon Letters") }.first()
        val episodes = runBlocking { PodcastService.getEpisodes(client, show.id) }
        assertTrue(episodes.isNotEmpty())
        val track: Track = PodcastService.toTrack(episodes.first())
        assertEquals(episodes.first().audioUrl, track.streamingUrl)
        assertEquals("RIFF", head(track.streamingUrl!!))
    }

    @OptIn(ExperimentalSharedTransitionApi::class)
    @Test
    fun discoverComposes() {
        val model = viewModel()
        // Started here as well: after an earlier test's composition in the same JVM, Robolectric
        // may not run a new composition's effects (ExploreScreen's own LaunchedEffect load).
        model.load()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var composed = false
        activity.setContent {
            composed = true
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
                    )
                }
            }
        }
        waitFor { composed }
        waitFor(60) { model.state.value.let { !it.isLoading && it.charts.isNotEmpty() } }
        idle(1_000)
    }

    companion object {
        private lateinit var server: ReplacementServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = ReplacementServer().start()
            System.setProperty(AppDependencies.OUTSIDE_HOST_BASE, server.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
            System.clearProperty(AppDependencies.OUTSIDE_HOST_BASE)
        }
    }
}
