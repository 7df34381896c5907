/*
 * Exercises CacheLibrary on a JSON file in a fresh temporary directory, often opening a new
 * instance for each step so that an assertion reads back what the previous instance saved. The
 * tests cover recovery from the .bak copy when the main file is unreadable. They also cover
 * case-insensitive playlist names, positions that continue across appends, and the search
 * history's cap of 100 entries and 10 suggestions.
 */
package com.fentafen.data.local

import com.fentafen.data.local.db.PlaylistTrackEntity
import com.fentafen.data.local.db.SearchHistoryEntity
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CacheLibraryTest {
    /**
     * JUnit builds a new test object for each test method, so each test gets its own directory and
     * never sees another test's library.json.
     */
    private val file = File(Files.createTempDirectory("library").toFile(), "library.json")

    /**
     * Rows differ only in the track id and the title made from it.
     */
    private fun row(id: String) = PlaylistTrackEntity(0, id, 0, "Title $id", "Artist", "Album", null, 1_000L, null)

    @Test
    fun playlistsPersistAndRecoverFromBackup() = runBlocking {
        // Each of these lines opens its own CacheLibrary, so the append finds the playlist, and
        // the read finds the track, only if every change reached the file.
        val id = CacheLibrary(file).playlistDao().getOrCreatePlaylist("Road Trip").id
        CacheLibrary(file).playlistDao().appendPlaylistTracks(id, listOf(row("a")))
        assertEquals(listOf("a"), CacheLibrary(file).playlistDao().playlistTracks(id).map { it.trackId })

        // A crash between the two renames of a save leaves the previous file as .bak and a broken main file.
        file.renameTo(File("${file.path}.bak"))
        file.writeText("{broken")
        // Opening with a broken main file restores the data from .bak and leaves no .bak file
        // behind.
        val reopened = CacheLibrary(file).playlistDao()
        assertEquals(listOf("a"), reopened.playlistTracks(id).map { it.trackId })
        assertFalse(File("${file.path}.bak").exists())
    }

    @Test
    fun playlistAppendContinuesPositionsAndNamesMatchIgnoringCase() = runBlocking {
        val dao = CacheLibrary(file).playlistDao()
        val created = dao.getOrCreatePlaylist("Chill")
        assertTrue(created.created)
        // "chill" matches "Chill": the same id comes back, with created false.
        assertEquals(created.id to false, dao.getOrCreatePlaylist("chill").let { it.id to it.created })

        // The return value is the number of rows added; the second append starts at position 2,
        // giving 0, 1, 2 overall, and an empty list adds nothing.
        assertEquals(2, dao.appendPlaylistTracks(created.id, listOf(row("a"), row("b"))))
        assertEquals(1, dao.appendPlaylistTracks(created.id, listOf(row("c"))))
        assertEquals(listOf(0, 1, 2), dao.playlistTracks(created.id).map { it.position })
        assertEquals(0, dao.appendPlaylistTracks(created.id, emptyList()))
    }

    @Test
    fun searchHistoryKeepsNewestHundredAndTenSuggestions() = runBlocking {
        val dao = CacheLibrary(file).searchHistoryDao()
        // Inserts "song 0" to "song 104" at 1 000 to 1 104 ms. Re-inserting "song 0" at 5 000
        // makes it the newest without adding an entry. Of the 105 queries, the five oldest, "song
        // 1" to "song 5", are dropped.
        repeat(105) { dao.insertOrUpdate(SearchHistoryEntity("song $it", timestamp = 1_000L + it)) }
        dao.insertOrUpdate(SearchHistoryEntity("song 0", timestamp = 5_000L))

        val recent = dao.getRecentQueries(200)
        assertEquals(100, recent.size)
        assertEquals("song 0", recent.first())
        assertFalse("song 1" in recent)
        // "SONG" matches every entry regardless of case, yet only 10 come back.
        assertEquals(10, dao.getSuggestions("SONG").size)
    }
}
