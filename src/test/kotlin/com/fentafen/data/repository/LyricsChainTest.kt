/*
 * Tests the lyrics path of the shared repository against the replacement server: catalog lyrics
 * shifted by a per-track timing offset, an empty result for a track without lyrics, choosing an
 * LrcLib record, collecting lyrics from parallel providers and ranking them, and caching
 * translations. The class rule writes lyric-timing.json into the server's data once, before any
 * test runs. baarish() reloads GlobalLyricTiming before each getLyrics call, so the offset is in
 * effect. The translation test reuses the lines from baarish(), and the stored rows are keyed by a
 * fingerprint of exactly those lines.
 */
package com.fentafen.data.repository

import com.fentafen.FentaFenApplication
import com.fentafen.data.lyrics.GlobalLyricTiming
import com.fentafen.data.lyrics.LrcLyricsParser
import com.fentafen.data.remote.model.LrcResponse
import com.fentafen.data.translation.lyricsTranslationFingerprint
import com.fentafen.domain.model.LyricLine
import com.fentafen.domain.model.Track
import com.fentafen.domain.model.WordCue
import com.fentafen.domain.repository.AudioSourceType
import java.io.File
import java.io.IOException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.ReplacementServerRule

/**
 * The lyrics chain and translations against the replacement server, with a copy of stubs/ whose
 * lyric timing gives "Baarish Ki Chitthi" (Mk4rTq8Z) a +500 ms correction. "Midnight Arcade"
 * (Er3tYu6H) has no lyrics in the catalog.
 */
@RunWith(RobolectricTestRunner::class)
class LyricsChainTest {
    /**
     * A getter, so every use reads whatever dependencies the application holds at that moment
     * rather than a copy taken when the test instance was built.
     */
    private val deps get() = FentaFenApplication.dependencies
    private val repo get() = deps.musicRepository

    /**
     * Refreshing the timing first matters: without it, getLyrics could run before the +500 ms
     * offset from the class rule is loaded. The track id is passed twice, and 224 000 ms is the
     * track's duration.
     */
    private fun baarish() = runBlocking {
        GlobalLyricTiming.refresh(RuntimeEnvironment.getApplication(), deps.okHttpClient)
        repo.getLyrics("Mk4rTq8Z", "Baarish Ki Chitthi", "Aarav Malhotra", AudioSourceType.JIOSAAVN, "Mk4rTq8Z", 224_000L)
    }

    @Test
    fun catalogLyricsComeTimedWithTheServerOffset() {
        val lines = baarish()
        // Each timestamp is the stored line time plus 500 ms. For example, the first line is
        // cached at 8 000 ms and is returned at 8 500 ms.
        assertEquals(listOf(8_500L, 49_300L, 90_100L, 130_900L, 171_700L), lines.map { it.timestampMs })
        assertEquals("Baarish ki chitthi aayi hai", lines.first().words)
        // The lines are cached without the correction, for the primary step of the next request.
        val fingerprint = repo.wordSyncCache.buildFingerprint("Baarish Ki Chitthi", "Aarav Malhotra", 224_000L, "Mk4rTq8Z")
        // The fingerprint is built from title, artist, duration and id, the same inputs the
        // repository uses for its cache key, so this reads the entry that getLyrics just wrote.
        assertEquals(8_000L, repo.primaryLyricsDiskCache.getCachedAlignment(fingerprint)?.first()?.timestampMs)
        // The second request is served from that cache and must match the first exactly, so the
        // offset is applied once on the cached path too, not added a second time.
        assertEquals(lines, baarish())
    }

    @Test
    fun aTrackWithoutLyricsEndsInNone() {
        val lines = runBlocking {
            repo.getLyrics("Er3tYu6H", "Midnight Arcade", "Nova Reyes", AudioSourceType.JIOSAAVN, "Er3tYu6H", 230_000L)
        }
        // A track with no lyrics gives an empty list, not null.
        assertEquals(emptyList<LyricLine>(), lines)
    }

    @Test
    fun theVerifierPicksTheRightLrcLibRecord() {
        // Every record shares the same two-line synced body, so only the metadata decides which
        // one wins.
        fun record(title: String, artist: String, duration: Double) =
            LrcResponse(trackName = title, artistName = artist, duration = duration, syncedLyrics = "[00:01.00]One\n[00:02.00]Two")
        // There are three candidates: the wrong artist at the exact duration, the right artist 76
        // s too long, and the right artist 1 s short with its own body. Only the third is
        // accepted, and its distinct timestamps, 3 000 and 4 000 ms, identify it.
        val best = repo.bestLrcLibCandidate(
            "Baarish Ki Chitthi", "Aarav Malhotra", 224_000L,
            listOf(
                record("Baarish Ki Chitthi", "Nova Reyes", 224.0),
                record("Baarish Ki Chitthi", "Aarav Malhotra", 300.0),
                record("Baarish Ki Chitthi", "Aarav Malhotra", 223.0).copy(syncedLyrics = "[00:03.00]Three\n[00:04.00]Four"),
            ),
        )
        assertEquals(listOf(3_000L, 4_000L), best?.lines?.map { it.timestampMs })
        // When no record matches title or artist, the result is null; the nearest record is not
        // returned.
        assertNull(repo.bestLrcLibCandidate("Baarish Ki Chitthi", "Aarav Malhotra", 224_000L, listOf(record("Jugnu", "Meera Kapoor", 187.0))))
    }

    @Test
    fun theFirstVerifiedProviderWinsAndASlowOneDoesNotBlock() = runBlocking {
        // sameTier keeps timed's priority and reliability but carries other lines. plain has every
        // timestamp at zero and priority 0, so it counts as untimed text.
        val timed = repo.buildCandidate(LrcLyricsParser.parse("[00:01.00]One\n[00:02.00]Two"), priority = 1, reliability = 0.85)!!
        val sameTier = timed.copy(lines = LrcLyricsParser.parse("[00:05.00]Five\n[00:06.00]Six"))
        val plain = repo.buildCandidate(listOf(LyricLine(0L, "One"), LyricLine(0L, "Two")), priority = 0, reliability = 1.0)!!
        // The start time is used to show that the provider delayed by 60 s does not hold up the
        // collected result.
        val started = System.currentTimeMillis()
        val candidates = coroutineScope {
            // Six providers run together: one delayed 60 s, one throwing, one returning null and
            // three returning candidates. They are handed to collectCandidates in this order.
            val slow = async { repo.lyricProviderWithTimeout { delay(60_000L); timed } }
            val failing = async { repo.lyricProviderWithTimeout { throw IOException("provider down") } }
            val unverified = async { repo.lyricProviderWithTimeout { null } }
            val first = async { repo.lyricProviderWithTimeout { timed } }
            val second = async { repo.lyricProviderWithTimeout { sameTier } }
            val untimed = async { repo.lyricProviderWithTimeout { plain } }
            repo.collectCandidates(listOf(slow, failing, unverified, first, second, untimed))
        }
        // Finishing in under 3 s shows the slow provider is not awaited. The failing and null
        // providers drop out, and the rest keep the order of the list.
        assertTrue(System.currentTimeMillis() - started < 3_000L)
        assertEquals(listOf(timed, sameTier, plain), candidates)
        // timed beats sameTier, which has the same ranking fields but comes later in the list, and
        // it beats the untimed plain candidate.
        assertEquals(timed, pickLyricCandidate(candidates))
        // Word-timed captions rank above every line-timed provider.
        val words = repo.buildCandidate(
            listOf(
                LyricLine(1_000L, "One two", wordCues = listOf(WordCue("One", 1_000L, 1_400L), WordCue("two", 1_400L, 1_900L))),
                LyricLine(2_000L, "Three"),
            ),
            priority = 0, reliability = 1.0,
        )!!
        // The word-cued candidate wins even with priority 0 against timed's priority 1.
        assertEquals(words, pickLyricCandidate(candidates + words))
    }

    @Test
    fun translationsComeBackPerLineAndAreCached() {
        val lines = baarish()
        val track = Track(id = "Mk4rTq8Z", title = "Baarish Ki Chitthi", artist = "Aarav Malhotra", durationMs = 224_000L)
        // "hi" is the target language. The !! makes the test fail at once if the repository
        // returns null.
        val translations = runBlocking { repo.getLyricTranslations(track, lines, "hi") }!!
        // There is one translation per line index, with none missing and none extra.
        assertEquals(lines.indices.toSet(), translations.keys)
        // The server's answer puts the language tag first and reverses the words of "Baarish ki
        // chitthi aayi hai".
        assertEquals("[hi] hai aayi chitthi ki Baarish", translations[0])
        val stored = runBlocking {
            // Rows are read back by language and by a fingerprint of the track id plus the exact
            // lines that were translated.
            deps.cacheLibrary.translationDao().getAllTranslationsForSong("hi", lyricsTranslationFingerprint(track.id, lines))
        }
        // The stored rows, mapped from line index to text, must equal the returned map, so every
        // line was written.
        assertEquals(translations, stored.associate { it.lineIndex to it.translatedText })
        // Without any network the table still answers.
        val offline = MusicRepositoryImpl(
            RuntimeEnvironment.getApplication(),
            OkHttpClient.Builder().addInterceptor { throw IOException("offline") }.build(),
            deps.cacheLibrary.trackDao(), deps.cacheLibrary.searchHistoryDao(), deps.cacheLibrary.historyDao(),
            translationDao = deps.cacheLibrary.translationDao(),
        )
        // With the network unreachable, the repository must return the same map, taken from the
        // rows written above.
        assertEquals(translations, runBlocking { offline.getLyricTranslations(track, lines, "hi") })
        // A line no service answers comes back unchanged, which the loader counts as a failure.
        assertEquals("Har boond mein tera naam", runBlocking { offline.lyricsTranslator.translate("Har boond mein tera naam", "hi", "auto") })
    }

    companion object {
        /**
         * The rule runs once for the class. Its lambda receives the server's data directory and
         * writes a timing file that gives only Mk4rTq8Z a 500 ms offset.
         */
        @ClassRule
        @JvmField
        val server = ReplacementServerRule { data ->
            File(data, "app/lyric-timing.json").writeText("""{"offsets":{"Mk4rTq8Z":500}}""")
        }
    }
}
