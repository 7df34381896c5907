/*
 * Checks that HomeScreen lays out a non-empty view while its model loads three things in turn: the
 * feed, a see-all category and a remote playlist. The model is a HomeViewModel over the app's
 * shared repository and the class-wide replacement server. It also checks that two shelf items
 * each show the artist of a song that has no play count. At each stage the test waits with
 * idleUntil for the model's state to settle, then checks the content view's size with laidOut.
 */
package com.fentafen.presentation.home

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyColumn
import com.fentafen.FentaFenApplication
import com.fentafen.data.local.HomeShelvesCache
import com.fentafen.data.local.RecentTracksStore
import com.fentafen.domain.model.Track
import com.fentafen.idle
import com.fentafen.presentation.search.SearchViewModel
import com.fentafen.shownTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.ReplacementServerRule

/** HomeScreen composes and lays out the loaded feed, a see-all page and a remote playlist. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeScreenTest {
    /**
     * Calls idle(200) at least once, then keeps idling while done() is false and the wall-clock
     * deadline has not passed; with seconds = 60 the deadline is 60,000 ms ahead. It returns
     * quietly on timeout, so callers assert the condition themselves afterwards.
     */
    private fun idleUntil(seconds: Int, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        do idle(200) while (!done() && System.currentTimeMillis() < end)
    }

    private fun laidOut(activity: ComponentActivity) {
        // The first child of the activity's content view is the composed host; a zero width or
        // height means nothing was measured.
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertTrue(content.width > 0 && content.height > 0)
    }

    @Test
    fun theFeedTheSeeAllPageAndAPlaylistCompose() {
        val context = RuntimeEnvironment.getApplication()
        val deps = FentaFenApplication.dependencies
        val model = HomeViewModel(deps.musicRepository, null, HomeShelvesCache(context), RecentTracksStore(context), deps.localLibraryManager)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            HomeScreen(model, SearchViewModel(deps.musicRepository), onTrackClick = { _, _ -> }, onTrackLongClick = {})
        }
        idleUntil(60) { model.state.value.trending.isNotEmpty() }
        // The state's toString is the failure message, so a timeout shows what the feed held.
        assertTrue(model.state.value.toString(), model.state.value.trending.isNotEmpty())
        laidOut(activity)

        model.openSeeAllCategory(SeeAllCategory.NewReleases)
        idleUntil(30) { !model.categoryState.value.isLoading }
        assertTrue(model.categoryState.value.tracks.isNotEmpty())
        laidOut(activity)
        model.clearSeeAllCategory()

        model.openRemotePlaylist(REMOTE_PLAYLIST_REFERENCES.first())
        idleUntil(30) { !model.remotePlaylistState.value.isLoading }
        laidOut(activity)
        assertTrue(model.remotePlaylistState.value.toString(), model.remotePlaylistState.value.tracks.isNotEmpty())
    }

    @Test
    fun aSongWithoutAPlayCountShowsNone() {
        val song = Track("uncounted", "Song", "Singer")
        val texts = shownTexts {
            LazyColumn {
                // Each item gets an empty play-count map, and its content lambda is called
                // directly with the LazyItemScope and index 0.
                item { QuickPicksItemContent(listOf(listOf(song)), emptyMap(), false, null, {})(this, 0) }
                item { TrendingForYouItem(listOf(song), emptyMap(), false, {})(this, 0) }
            }
        }
        // Exactly two matches means each of the two items shows the artist once.
        assertEquals(texts.toString(), 2, texts.count { it == "Singer" })
    }

    companion object {
        @ClassRule
        @JvmField
        val server = ReplacementServerRule()
    }
}
