/*
 * Fetches lyrics for one song id from a fixed list of JioSaavn mirrors on the IO dispatcher. It
 * returns the first non-empty parsed result, or null when every host fails or yields nothing.
 */
package com.fentafen.data.repository

import android.util.Log
import com.fentafen.data.lyrics.parsePlainLyrics
import com.fentafen.domain.model.LyricLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun MusicRepositoryImpl.fetchSaavnLyricsById(songId: String): List<LyricLine>? = withContext(Dispatchers.IO) {
    // Blank ids and ids exactly 11 characters long return null without any request.
    if (songId.isBlank() || songId.length == 11) return@withContext null
    val hosts = listOf("https://saavn.dev", "https://saavn.echomusic.fun", "https://jiosaavn-mirror.example")
    for (host in hosts) {
        try {
            val request = Request.Builder().url("$host/api/songs/$songId/lyrics").build()
            val lyrics = withCancellableResponse(request) { response ->
                if (!response.isSuccessful) return@withCancellableResponse null
                val body = response.body ?: return@withCancellableResponse null
                // The body is read under a 2,097,152-byte cap, and a null read ends this host's
                // attempt.
                val jsonStr = readUtf8Limited(body, 2_097_152L) ?: return@withCancellableResponse null
                val rawLyrics = JSONObject(jsonStr).optJSONObject("data")?.optString("lyrics")
                if (!rawLyrics.isNullOrBlank()) {
                    // Break tags become newlines before the catch-all tag strip, since the strip
                    // would otherwise delete them and merge lines; for example "a<br>b<i>c</i>"
                    // becomes "a\nbc".
                    val cleanedRaw = rawLyrics.replace("<br>", "\n").replace("<br/>", "\n").replace(Regex("<.*?>"), "")
                    val parsed = parsePlainLyrics(cleanedRaw)
                    if (parsed.isNotEmpty()) return@withCancellableResponse parsed
                }
                null
            }
            if (!lyrics.isNullOrEmpty()) return@withContext lyrics
        } catch (error: Exception) {
            // Cancellation is rethrown so the catch-all does not swallow it; other errors are
            // logged and the next host is tried.
            rethrowCancellation(error)
            Log.d("MusicRepository", "JioSaavn lyric-by-id provider unavailable: $host", error)
        }
    }
    null
}
