/*
 * Searches JioSaavn mirrors in order, scores up to five returned song names against the expected
 * title and artist, and fetches lyrics by id for accepted candidates. The first non-empty lyrics
 * list wins, and null means no host produced one.
 */
package com.fentafen.data.repository

import android.util.Log
import com.fentafen.domain.model.LyricLine
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun MusicRepositoryImpl.fetchSaavnLyrics(
    query: String,
    expectedTitle: String,
    expectedArtist: String,
): List<LyricLine>? = withContext(Dispatchers.IO) {
    val hosts = listOf("https://saavn.dev", "https://saavn.echomusic.fun", "https://jiosaavn-mirror.example")
    // The query is encoded once and reused for every host; for example "a b&c" becomes "a+b%26c".
    val encodedQuery = URLEncoder.encode(query, "UTF-8")
    for (host in hosts) {
        try {
            val request = Request.Builder().url("$host/api/search/songs?query=$encodedQuery").build()
            val lyrics = withCancellableResponse(request) { response ->
                if (!response.isSuccessful) return@withCancellableResponse null
                val body = response.body ?: return@withCancellableResponse null
                val jsonStr = readUtf8Limited(body, 2_097_152L) ?: return@withCancellableResponse null
                val data = JSONObject(jsonStr).optJSONObject("data")
                val results = data?.optJSONArray("results")
                if (results == null || results.length() <= 0) return@withCancellableResponse null
                // Only the first five results are considered, in the order the service returns
                // them.
                for (index in 0 until minOf(results.length(), 5)) {
                    val result = results.getJSONObject(index)
                    val songId = result.optString("id")
                    val candidateTitle = result.optString("name")
                    if (songId.isNotBlank()) {
                        // Only the result's name is supplied as candidate data; the candidate
                        // artist argument is null.
                        val score = LyricsVerifier.candidateScore(
                            expectedTitle,
                            expectedArtist,
                            candidateTitle,
                            null,
                        )
                        if (LyricsVerifier.isPlainAcceptance(score)) {
                            // The id lookup runs its own host loop, so a match found on one host
                            // may get lyrics from another. An empty fetch moves on to the next
                            // candidate.
                            val fetched = fetchSaavnLyricsById(songId)
                            if (!fetched.isNullOrEmpty()) return@withCancellableResponse fetched
                        }
                    }
                }
                null
            }
            if (!lyrics.isNullOrEmpty()) return@withContext lyrics
        } catch (error: Exception) {
            // Cancellation propagates; any other failure, including malformed JSON, is logged and
            // the next host is tried.
            rethrowCancellation(error)
            Log.d("MusicRepository", "JioSaavn lyric search provider unavailable: $host", error)
        }
    }
    null
}
