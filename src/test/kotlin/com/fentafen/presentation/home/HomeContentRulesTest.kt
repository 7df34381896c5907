/*
 * Unit tests for HomeContentRules that need no Android or network. They cover keys shared by one
 * song from different sources, dedupe, shelf rotation, live and recent-release checks, and paged
 * search loading with a limit and progress callback. The paging tests use a local page function
 * that serves each query's pages in order.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track
import java.io.IOException
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** HomeContentRules: one key per song, dedupe, rotation, the live and release checks, paged see-all. */
class HomeContentRulesTest {
    /**
     * album defaults to empty, so only the tests that set it exercise the album-based checks.
     */
    private fun track(id: String, title: String, artist: String = "Nova Reyes", album: String = "") =
        Track(id = id, title = title, artist = artist, album = album)

    @Test
    fun oneSongFromTwoSourcesHasOneKey() {
        val saavn = track("s1", "Neon Hearts")
        val youtube = track("yt1", "Neon Hearts (Official Video)", "Nova Reyes feat. Kavya Iyer")
        // A "(Official Video)" suffix and a "feat." artist still give the same key as the plain
        // listing.
        assertEquals(HomeContentRules.trackKey(saavn), HomeContentRules.trackKey(youtube))
        val other = track("s2", "High Score")
        // Of two tracks with one key, the first is kept and the rest keep their order.
        assertEquals(listOf(saavn, other), HomeContentRules.uniqueTracks(listOf(saavn, youtube, other)))
    }

    @Test
    fun rotationPutsUnseenFirstThenSeenThenThePreviousShelf() {
        val keys: (String) -> String = { it }
        // Worked order: d and e are neither shown before nor seen; then comes seen c; then
        // previous a. The limit of 4 drops b.
        val rotated = HomeContentRules.rotate(
            items = listOf("a", "b", "c", "d", "e"),
            previousKeys = listOf("a", "b"),
            seenKeys = listOf("c"),
            limit = 4,
            key = keys,
        )
        assertEquals(listOf("d", "e", "c", "a"), rotated)
        // When every item is both previous and seen, the item is still returned rather than an
        // empty shelf.
        assertEquals(listOf("a"), HomeContentRules.rotate(listOf("a"), listOf("a"), listOf("a"), 3, keys))
    }

    @Test
    fun liveAndRecentReleaseChecks() {
        assertTrue(HomeContentRules.isLiveCandidate(track("1", "Neon Hearts (Live at Wembley)")))
        assertTrue(HomeContentRules.isLiveCandidate(track("2", "Neon Hearts", album = "MTV Unplugged")))
        assertFalse(HomeContentRules.isLiveCandidate(track("3", "Deliver Us")))
        val today = LocalDate.now()
        // The date after " • " in the album field decides the check: 10 days ago is recent, 2
        // years ago is not, and no date at all is not.
        assertTrue(HomeContentRules.hasRecentReleaseDate(track("4", "New", album = "Single • ${today.minusDays(10)}")))
        assertFalse(HomeContentRules.hasRecentReleaseDate(track("5", "Old", album = "Album • ${today.minusYears(2)}")))
        assertFalse(HomeContentRules.hasRecentReleaseDate(track("6", "Undated", album = "Album")))
    }

    @Test
    fun searchPagesStopAtTheLimitAndReportProgress() = runBlocking {
        val pages = mapOf(
            "q1" to listOf(listOf(track("1", "One"), track("2", "Two")), listOf(track("3", "Three"))),
            "q2" to listOf(listOf(track("4", "Four"), track("5", "Five"))),
        )
        // served counts calls per query, so each call returns that query's next page. The token is
        // "next" while pages remain and null on the last.
        val served = mutableMapOf<String, Int>()
        fun page(query: String): Pair<List<Track>, String?> {
            val index = served.getOrDefault(query, 0)
            served[query] = index + 1
            val list = pages.getValue(query)
            return list[index] to if (index + 1 < list.size) "next" else null
        }
        val progress = mutableListOf<Int>()
        // Worked trace: the seed holds One. q1's first page adds Two (One is a duplicate), giving
        // 2; its second page adds Three, giving 3; q2 adds Four, giving 4 and reaching the limit,
        // so Five is dropped.
        val loaded = HomeContentRules.loadSearchPages(
            seed = listOf(track("1", "One")),
            queries = listOf("q1", "q2"),
            loadFirstPage = { page(it) },
            loadNextPage = { page(it) },
            onProgress = { progress += it.size },
            limit = 4,
        )
        assertEquals(listOf("One", "Two", "Three", "Four"), loaded.map { it.title })
        // Progress reports the list size after each load (2, 3, 4); the seed alone is never
        // reported.
        assertEquals(listOf(2, 3, 4), progress)
    }

    @Test
    fun aFailedQueryIsSkippedButAllFailingThrows() = runBlocking {
        // "down" throws and is skipped; "up" still loads, so the result holds One.
        val loaded = HomeContentRules.loadSearchPages(
            seed = emptyList(),
            queries = listOf("down", "up"),
            loadFirstPage = { if (it == "down") throw IOException("offline") else listOf(track("1", "One")) to null },
            loadNextPage = { emptyList<Track>() to null },
            onProgress = {},
        )
        assertEquals(listOf("One"), loaded.map { it.title })
        try {
            // When the only query fails, its IOException reaches the caller instead of an empty
            // list.
            HomeContentRules.loadSearchPages(emptyList(), listOf("down"), { throw IOException("offline") }, { emptyList<Track>() to null }, {})
            fail("expected the failure")
        } catch (expected: IOException) {
        }
    }
}
