/*
 * Runs the search feature under Robolectric against the replacement catalog server, which a class
 * rule applies once around all four tests. Each test builds a SearchViewModel from the
 * application's dependencies and drives it with queries, suggestion clicks or a category change.
 * Results arrive after these calls return, so each test then polls the model's state with waitFor.
 * The click handlers are built as objects and called directly, with lambdas or a MutableState
 * recording what they hand on. The last test sets SearchScreen as an activity's content and passes
 * if composing and idling raise nothing.
 */
package com.fentafen.presentation.search

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.fentafen.FentaFenApplication
import com.fentafen.domain.model.Track
import com.fentafen.waitFor
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.ReplacementServerRule

/** Job X4 through SearchViewModel, the Search tab's click pieces and the replacement catalog hosts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SearchTest {
    /**
     * A getter, so every use reads FentaFenApplication.dependencies again instead of a value
     * captured when the test instance was made.
     */
    private val deps get() = FentaFenApplication.dependencies

    @Test
    fun suggestionsResultsAndHistory() {
        val model = SearchViewModel(deps.musicRepository, deps.localLibraryManager)
        model.onQueryChanged("chand")
        waitFor { model.state.value.suggestions.isNotEmpty() }
        // The action objects are called with (), which runs the click at once. Submitting must
        // both fill the results and add Chandni to recentQueries, and the next two waits check
        // each of these separately.
        QuerySubmitAction({}, model, "Chandni")()
        waitFor { !model.state.value.isLoading && model.state.value.results.any { it.title == "Chandni Raat" } }
        waitFor { "Chandni" in model.state.value.recentQueries }
        // Removing the entry is not seen at once either, so the test waits for it to disappear
        // instead of asserting straight away.
        RecentQueryRemoveAction(model, "Chandni")()
        waitFor { "Chandni" !in model.state.value.recentQueries }
    }

    @Test
    fun aResultPlaysWithTheResultsAsQueueAndItsArtistOpens() {
        // The library manager argument is left out, so SearchViewModel must give it a default
        // value.
        val model = SearchViewModel(deps.musicRepository)
        SearchSuggestionClick({}, model, "hindi")()
        // More than two results guarantees that results[1] exists for the clicks below.
        waitFor { !model.state.value.isLoading && model.state.value.results.size > 2 }
        var played: Pair<List<Track>, Int>? = null
        // The rows below the top result start at results[1].
        SearchTrackListClick({}, { list, index -> played = list to index }, 0, model.state)()
        // Row 0 maps to results[1], so the handler passes the whole results list with index 1, not
        // a sliced list with index 0.
        assertEquals(model.state.value.results to 1, played)
        var artist: String? = null
        SearchArtistClick({ artist = it }, model.state.value.results[1])()
        assertEquals(model.state.value.results[1].artist, artist)
        val selected = mutableStateOf<Track?>(null)
        SearchTrackActionClick(model.state.value.results[1], selected)()
        assertEquals(model.state.value.results[1], selected.value)
    }

    @Test
    fun aCategorySearchesAgain() {
        val model = SearchViewModel(deps.musicRepository)
        model.onSuggestionClick("Nova Reyes")
        waitFor { !model.state.value.isLoading && model.state.value.results.isNotEmpty() }
        CategorySelectAction(model, SearchCategory.ARTISTS)()
        // The category is set at once, but its new search is not, hence the second wait before
        // checking the artist.
        assertEquals(SearchCategory.ARTISTS, model.state.value.selectedCategory)
        waitFor { !model.state.value.isLoading && model.state.value.results.isNotEmpty() }
        assertTrue(model.state.value.results.any { it.artist.contains("Nova Reyes") })
    }

    @Test
    fun theSearchTabComposes() {
        val model = SearchViewModel(deps.musicRepository, deps.localLibraryManager)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var composed = false
        activity.setContent {
            composed = true
            SearchScreen(
                viewModel = model,
                onTrackListClick = { _, _ -> },
                onArtistClick = {},
                onPlayNext = {},
                onAddToQueue = {},
                onAddToPlaylist = {},
                onDownloadTrack = {},
                onDeleteDownload = {},
            )
        }
        model.onSuggestionClick("Jugnu")
        waitFor { !model.state.value.isLoading && model.state.value.results.isNotEmpty() }
        // Twenty rounds each advance the main looper by 50 ms and sleep 50 ms. That gives about
        // one second of both virtual and real time, so background work and recompositions with the
        // Jugnu results can run.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    companion object {
        @ClassRule
        @JvmField
        val server = ReplacementServerRule()
    }
}
