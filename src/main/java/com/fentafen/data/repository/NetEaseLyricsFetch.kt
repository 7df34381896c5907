/*
 * Searches NetEase for a query, picks the best candidate track, then downloads and parses that
 * track's LRC lyrics. Both requests go through the repository's cancellable response helper, and
 * each body is read with a 2 MiB limit. The search step yields a song id only when the best score
 * passes LyricsVerifier's synced acceptance threshold. Otherwise the whole call returns null
 * before the lyrics request is made. Any exception is first passed to rethrowCancellation and then
 * logged, and the result is null.
 */
package com.fentafen.data.repository

import android.util.Log

import com.fentafen.data.lyrics.LrcLyricsParser

import com.fentafen.domain.model.LyricLine

import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope

import okhttp3.Request

import org.json.JSONObject

internal class NetEaseLyricsFetch(
    private val query: String,
    private val repo: MusicRepositoryImpl,
    private val expectedTitle: String,
    private val expectedArtist: String,
    private val trackDurationMs: Long
) {
    suspend operator fun CoroutineScope.invoke(): List<LyricLine>? {
        return try {
            val encoded = URLEncoder.encode(query, "UTF-8")
            val searchUrl = "https://music.163.com/api/search/get/web?csrf_token=&hlposttag=&hlpretag=&type=1&offset=0&total=true&limit=5&s=$encoded"
            // The search URL asks for at most five results, so this loop scores at most five
            // candidates.
            val songId = repo.withCancellableResponse(
                Request.Builder().url(searchUrl).header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)").header("Referer", "https://music.163.com").build()
            ) { resp ->
                if (!resp.isSuccessful) return@withCancellableResponse null
                val body = resp.body ?: return@withCancellableResponse null
                val jsonStr = repo.readUtf8Limited(body, 2L * 1024 * 1024) ?: return@withCancellableResponse null
                val json = JSONObject(jsonStr)
                val songs = json.optJSONObject("result")?.optJSONArray("songs")
                if (songs != null && songs.length() > 0) {
                    // Pick the best-matching candidate by title/artist/duration
                    var bestId = 0L
                    // Starting at -1.0 lets the first scored candidate win. The strict
                    // greater-than keeps the earlier candidate on a tie.
                    var bestScore = -1.0
                    for (i in 0 until songs.length()) {
                        val song = songs.getJSONObject(i)
                        val id = song.optLong("id", 0L)
                        // Entries without a positive id are skipped, because the id is what the
                        // lyrics URL is built from.
                        if (id <= 0L) continue
                        val candidateTitle = song.optString("name").takeIf { it.isNotBlank() }
                        val artistArr = song.optJSONArray("artists")
                        // Artist names are joined in order, for example "A" and "B" give "A, B". A
                        // missing name becomes an empty string, and a blank result becomes null.
                        val candidateArtist = artistArr?.let { arr ->
                            (0 until arr.length()).joinToString(", ") { idx ->
                                arr.optJSONObject(idx)?.optString("name").orEmpty()
                            }
                        }?.takeIf { it.isNotBlank() }
                        // The duration is read as milliseconds and turned into seconds, for
                        // example 215000 gives 215.0. A zero or missing value becomes null.
                        val candidateDurationSec = song.optLong("duration", 0L)
                            .takeIf { it > 0L }
                            ?.toDouble()
                            ?.div(1000.0)
                        val score = LyricsVerifier.candidateScore(
                            expectedTitle, expectedArtist, candidateTitle, candidateArtist,
                            candidateDurationSec, trackDurationMs
                        )
                        if (score > bestScore) {
                            bestScore = score
                            bestId = id
                        }
                    }
                    // The acceptance test uses only the best score. A poor best match means no
                    // lyrics request is made at all.
                    if (bestId > 0L && LyricsVerifier.isSyncedAcceptance(bestScore)) bestId else null
                } else null
            } ?: return null

            val lyricsUrl = "https://music.163.com/api/song/lyric?os=pc&id=$songId&lv=-1&kv=-1&tv=-1"
            val lyrics = repo.withCancellableResponse(
                Request.Builder().url(lyricsUrl).header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)").header("Referer", "https://music.163.com").build()
            ) { resp ->
                if (resp.isSuccessful) {
                    val body = resp.body ?: return@withCancellableResponse null
                    val jsonStr = repo.readUtf8Limited(body, 2L * 1024 * 1024) ?: return@withCancellableResponse null
                    val json = JSONObject(jsonStr)
                    // Only the lrc.lyric field is read. A blank field, or LRC text that parses to
                    // no lines, gives null.
                    val lrc = json.optJSONObject("lrc")?.optString("lyric")
                    if (!lrc.isNullOrBlank()) {
                        LrcLyricsParser.parse(lrc).takeIf { it.isNotEmpty() }
                    } else null
                } else null
            }
            if (lyrics != null && lyrics.isNotEmpty()) lyrics else null
        } catch (e: Exception) {
            repo.rethrowCancellation(e)
            Log.d("MusicRepository", "NetEase lyrics unavailable", e)
            null
        }
    }
}
