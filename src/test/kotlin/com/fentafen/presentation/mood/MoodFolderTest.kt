/*
 * Checks mood folders end to end. MoodFolder.forName turns a catalog genre or a decade preset's
 * query into search queries, and loadMoodTracks runs them against the app's repository and the
 * class-wide replacement server. The row click objects pass on the folder's list and the tapped
 * song. The folder screen is composed and run for a few seconds.
 */
package com.fentafen.presentation.mood

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.fentafen.FentaFenApplication
import com.fentafen.domain.model.Track
import com.fentafen.presentation.explore.DECADES_TIME_MACHINE
import java.time.Duration
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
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

/** Job X3: a catalog genre and a decade preset open folders whose songs play and go to playlists. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MoodFolderTest {
    private val deps get() = FentaFenApplication.dependencies

    /**
     * coroutineScope gives loadMoodTracks a scope and returns only after everything started in it
     * has finished.
     */
    private fun tracksOf(folder: MoodFolder) = runBlocking { coroutineScope { loadMoodTracks(folder, deps.musicRepository) } }

    @Test
    fun aCatalogGenreAndADecadePresetFindSongs() {
        val rock = MoodFolder.forName("Rock")
        // A genre name expands to two queries.
        assertEquals(listOf("Rock classics and modern rock", "Rock songs"), rock.queries)
        assertTrue(tracksOf(rock).any { it.title == "Rock & Roll Radio" })

        val nineties = DECADES_TIME_MACHINE.first { it.era == "90s" }
        val decade = MoodFolder.forName(nineties.query)
        // A decade preset's query is used as the folder's only query.
        assertEquals(listOf(nineties.query), decade.queries)
        assertTrue(tracksOf(decade).isNotEmpty())
    }

    @Test
    fun rowsPlayTheFolderAndAddTheirSong() {
        val songs = listOf(Track("a", "A", "X"), Track("b", "B", "Y"), Track("c", "C", "Z"))
        val state = mutableStateOf(songs)
        var played: Pair<List<Track>, Int>? = null
        // Row 2 plays the list held in the state, starting from that row.
        MoodFolderTrackClick({ list, index -> played = list to index }, 2, state)()
        assertEquals(songs to 2, played)
        var added: Track? = null
        // The add action hands on this row's song.
        MoodFolderAddToPlaylist({ added = it }, songs[1])()
        assertEquals(songs[1], added)
    }

    @Test
    fun theFolderScreenComposes() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var composed = false
        activity.setContent {
            composed = true
            MoodFolderScreen(
                folder = MoodFolder.forName("Rock"),
                musicRepository = deps.musicRepository,
                onBack = {},
                onTrackListClick = { _, _ -> },
                onAddToPlaylist = {},
                onAddAllToPlaylist = {},
            )
        }
        // Runs 100 rounds of 50 ms looper time and a 50 ms sleep, about 5 s of each, so the
        // folder's loading and first frames can run.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    /**
     * One server shared by the whole class.
     */
    companion object {
        @ClassRule
        @JvmField
        val server = ReplacementServerRule()
    }
}
