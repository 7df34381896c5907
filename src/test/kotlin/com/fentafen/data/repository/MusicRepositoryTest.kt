/*
 * Runs the app's MusicRepositoryImpl end to end against the replacement catalog hosts. It covers
 * search and paging, search history, stream resolution with a standby, the resolver race, identity
 * checks, failed-URL handling, downloads, persistence across a rebuilt AppDependencies, featured
 * playlists and artist details. All tests share one repository from
 * FentaFenApplication.dependencies and one server started by the class rule, so state one test
 * leaves behind can be seen by another; several tests remove what they add. Stream tests download
 * the bytes and check for a "RIFF" header.
 */
package com.fentafen.data.repository

import com.fentafen.AppDependencies
import com.fentafen.FentaFenApplication
import com.fentafen.data.download.DownloadQueue
import com.fentafen.data.remote.EchoSaavnService
import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.AudioSourceType
import com.fentafen.domain.repository.DownloadStatus
import com.fentafen.domain.repository.ResolvedAudioSource
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.ReplacementServerRule

/** Jobs R1-R5 and the stream race's rules, through the app's repository and the replacement catalog hosts. */
@RunWith(RobolectricTestRunner::class)
class MusicRepositoryTest {
    private val deps get() = FentaFenApplication.dependencies
    private val repo get() = deps.musicRepository

    /**
     * This is a blocking fetch that reads the whole body into memory, and use closes the response.
     * The !! fails the test if there is no body.
     */
    private fun bytesOf(url: String): ByteArray =
        deps.okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    @Test
    fun searchReturnsMatchingTracksAndANextPage() = runBlocking {
        // The first page must hold more than six tracks and carry a token for the next page.
        val (first, token) = repo.searchTracksPaginated("hindi")
        assertTrue(first.size > 6)
        assertNotNull(token)
        // The next page is asked for by the same query. A null token after it means the results
        // ended on this page.
        val (next, after) = repo.searchTracksNextPage("hindi")
        assertEquals(listOf("Monsoon Letters"), next.map { it.title })
        assertNull(after)
        // Names come HTML-escaped from the catalog and are decoded.
        assertTrue(repo.searchTracks("dont look back").any { it.title == "Don't Look Back" })
        // A blank query returns an empty list.
        assertTrue(repo.searchTracks("   ").isEmpty())
    }

    @Test
    fun suggestionsAndSearchHistory() = runBlocking {
        assertTrue("chandni raat" in repo.getSearchSuggestions("chand"))
        repo.saveSearchQuery("jugnu")
        // The short sleep gives the two saves distinct times, so newest-first order is well
        // defined.
        Thread.sleep(5)
        repo.saveSearchQuery("neon hearts")
        assertEquals(listOf("neon hearts", "jugnu"), repo.getRecentSearches())
        // A blank prefix returns the saved history, newest first, instead of catalog suggestions.
        assertEquals(listOf("neon hearts", "jugnu"), repo.getSearchSuggestions(" "))
        repo.removeSearchQuery("jugnu")
        assertEquals(listOf("neon hearts"), repo.getRecentSearchesFlow().first())
        repo.clearSearchHistory()
        assertTrue(repo.getRecentSearches().isEmpty())
    }

    @Test
    fun aTrackResolvesToAStreamWhoseBytesArriveWithAStandby() = runBlocking {
        val track = repo.searchTracks("Jugnu Meera Kapoor").first { it.title == "Jugnu" }
        val url = repo.getStreamingUrl(track)
        assertTrue(url.startsWith("https://"))
        assertEquals("RIFF", String(bytesOf(url), 0, 4))
        // A second request returns the same URL, so the resolved source is reused rather than
        // raced again.
        assertEquals(url, repo.getStreamingUrl(track))
        assertEquals(url, repo.getResolvedAudioSource(track.id)?.streamUrl)
        // The other provider's source becomes the standby once the grace has passed.
        withTimeout(5_000) { while (repo.getBackupStreamingUrl(track.id) == null) delay(50) }
        // The standby must come from a different host family than the primary.
        assertNotEquals(streamHostFamily(url), streamHostFamily(repo.getBackupStreamingUrl(track.id)))
    }

    @Test
    fun theFirstGoodSourceWinsTheRace() = runBlocking {
        fun source(url: String) = ResolvedAudioSource(AudioSourceType.JIOSAAVN, "Wq2eBn6T", url)
        val good = "https://aac.saavncdn.com/al20002/Wq2eBn6T_96.wav"
        val slow = "https://aac.saavncdn.com/al20002/Wq2eBn6T_320.wav"
        val broken = "https://aac.saavncdn.com/al20002/nosuchsong_96.wav"
        // The broken resolver answers first, the good one after 100 ms, the slow one after 1.5 s,
        // and the failing one throws. The race returns the good URL even though the broken one
        // answered first.
        val winner = repo.raceResolvers(
            listOf(
                MusicRepositoryImpl.NamedStreamResolver("broken") { source(broken) },
                MusicRepositoryImpl.NamedStreamResolver("slow") { delay(1_500); source(slow) },
                MusicRepositoryImpl.NamedStreamResolver("good") { delay(100); source(good) },
                MusicRepositoryImpl.NamedStreamResolver("failing") { error("provider down") },
            ),
            5_000L,
            "Wq2eBn6T",
        )
        assertEquals(good, winner)
        // When no resolver yields a usable source, the result is an empty string, not null.
        assertEquals("", repo.raceResolvers(listOf(MusicRepositoryImpl.NamedStreamResolver("broken") { source(broken) }), 5_000L, "Wq2eBn6T"))
    }

    @Test
    fun anIdentityMismatchIsRejected() = runBlocking {
        // A karaoke variant, a different artist, and a duration of 400 s against 187 s are each
        // rejected.
        assertFalse(TrackIdentityVerifier.isMatch("Jugnu", "Meera Kapoor", "Jugnu (Karaoke Version)", "Meera Kapoor"))
        assertFalse(TrackIdentityVerifier.isMatch("Jugnu", "Meera Kapoor", "Jugnu", "Nova Reyes"))
        assertFalse(TrackIdentityVerifier.isMatch("Jugnu", "Meera Kapoor", "Jugnu", "Meera Kapoor", 187_000L, 400_000L))
        val songs = EchoSaavnService.searchSongs("jugnu", deps.okHttpClient)
        // From the same search results, a wrong artist finds no match and the right one picks
        // Wq2eBn6T.
        assertNull(MusicRepositoryImpl.pickBestSaavnMatch("Jugnu", "Nova Reyes", songs))
        assertEquals("Wq2eBn6T", MusicRepositoryImpl.pickBestSaavnMatch("Jugnu", "Meera Kapoor", songs)?.id)
        // A track that no provider holds under that title and artist resolves to nothing.
        assertEquals("", repo.getStreamingUrlParallel(Track(id = "Zz9Zz9Zz", title = "Jugnu", artist = "Nova Reyes"), 5_000L))
    }

    @Test
    fun aFailedUrlIsNotHandedOutAgain() = runBlocking {
        val track = repo.searchTracks("Neon Hearts").first { it.title == "Neon Hearts" }
        val first = repo.getStreamingUrl(track)
        // After a URL is reported as failed, the next resolution must give a source with a
        // different fingerprint, and the standby must not be the failed URL either.
        repo.reportStreamFailure(track.id, first)
        val second = repo.getStreamingUrl(track)
        assertTrue(second.isNotBlank())
        assertNotEquals(streamSourceFingerprint(first), streamSourceFingerprint(second))
        assertNotEquals(first, repo.getBackupStreamingUrl(track.id))

        var now = 0L
        // The clock is injected, so expiry can be tested without waiting. With a 1 000 ms TTL, the
        // report no longer counts once the clock reaches exactly 1 000.
        val registry = FailedStreamRegistry(ttlMs = 1_000L, clockMs = { now })
        registry.report(track.id, first)
        assertTrue(registry.isFailed(track.id, first))
        now = 1_000L
        assertFalse(registry.isFailed(track.id, first))
    }

    @Test
    fun aDownloadLandsAsAnOfflineTrackAndPlaysFromDisk() = runBlocking {
        val track = repo.searchTracks("Paper Satellites").first { it.title == "Paper Satellites" }
        // The last status the flow emits must be Success; the cast throws otherwise.
        val done = repo.downloadTrack(track).toList().last() as DownloadStatus.Success
        // The file must be larger than 64 KiB, not just created.
        assertTrue(File(done.localPath).length() > 64 * 1024)
        val offline = repo.getOfflineTracks().first().single { it.id == track.id }
        assertEquals(done.localPath, offline.localFilePath)
        // An offline track plays from its local path, not a network URL.
        assertEquals(done.localPath, repo.getStreamingUrl(offline))
        repo.deleteDownload(track.id)
        // Deleting the download removes both the file and the offline entry.
        assertFalse(File(done.localPath).exists())
        assertTrue(repo.getOfflineTracks().first().none { it.id == track.id })

        val queued = repo.searchTracks("Kadal Kaatru").first { it.title == "Kadal Kaatru" }
        // enqueue returns true when the track is accepted. The test then polls the queue's state
        // for up to 30 s until the entry reaches DONE.
        assertTrue(deps.downloadQueue.enqueue(queued))
        withTimeout(30_000) { while (deps.downloadQueue.entries.value[queued.id]?.phase != DownloadQueue.Phase.DONE) delay(50) }
        assertTrue(repo.getOfflineTracks().first().any { it.id == queued.id })
    }

    @Test
    fun likedPlaylistsAndHistoryPersistAcrossARestart() = runBlocking {
        val track = repo.searchTracks("Bhangra Beat").first { it.title == "Bhangra Beat" }
        val library = deps.localLibraryManager
        repo.setLiked(track, true)
        val playlistId = library.createPlaylist("Road trip")
        library.addTrackToPlaylist(playlistId, track)
        library.renamePlaylist(playlistId, "Long drive")
        library.recordHistory(track)
        // The test polls for up to 5 s until the history row is visible, before building a second
        // dependency graph that reads it.
        withTimeout(5_000) { while (library.getRecentHistoryTracks().none { it.id == track.id }) delay(50) }

        // A new AppDependencies on the same application reads back what the first graph wrote, so
        // the checks below cover storage rather than memory.
        val restarted = AppDependencies(RuntimeEnvironment.getApplication())
        assertTrue(restarted.musicRepository.getLikedTracks().first().any { it.id == track.id && it.isLiked })
        assertEquals("Long drive", restarted.localLibraryManager.playlists.first().single { it.id == playlistId }.name)
        assertEquals(listOf(track.id), restarted.localLibraryManager.playlistTracks(playlistId).first().map { it.id })
        assertEquals(track.id, restarted.localLibraryManager.recentHistory.first().first().id)

        // Undoes the like, the playlist entry and the playlist, so later tests see a clean
        // library.
        restarted.musicRepository.setLiked(track, false)
        restarted.localLibraryManager.removeTrackFromPlaylist(playlistId, track.id)
        assertTrue(restarted.localLibraryManager.playlistTracks(playlistId).first().isEmpty())
        restarted.localLibraryManager.deletePlaylist(playlistId)
        assertTrue(restarted.musicRepository.getLikedTracks().first().none { it.id == track.id })
        assertTrue(restarted.localLibraryManager.playlists.first().none { it.id == playlistId })
    }

    @Test
    fun featuredPlaylistsOpenWithTheirTracks() = runBlocking {
        // Exactly one featured playlist is titled Kadal Kaatru; single throws if there are none or
        // several.
        val playlist = repo.getFeaturedPlaylists().single { it.title == "Kadal Kaatru" }
        assertEquals(2, playlist.trackCount)
        assertEquals(listOf("Kadal Kaatru", "Mazhai Paadal"), repo.getPlaylistTracks(playlist.id).map { it.title })
    }

    @Test
    fun artistDetailsListTopSongsAndAlbums() = runBlocking {
        // The !! makes the test fail if either the artist lookup or the details come back null.
        val id = EchoSaavnService.findArtistId("Aarav Malhotra", deps.okHttpClient)
        val details = EchoSaavnService.getArtistDetails(id!!, deps.okHttpClient)!!
        assertEquals("Aarav Malhotra", details.name)
        assertTrue(details.topSongs.any { it.name == "Baarish Ki Chitthi" })
        assertEquals(listOf("Monsoon Letters", "Dil Di Gal"), details.topAlbums.map { it.name })
    }

    companion object {
        @ClassRule
        @JvmField
        val server = ReplacementServerRule()
    }
}
