/*
 * Fetches plain lyrics for an artist and title from the lyrics.ovh API. fetchOvhLyrics builds the
 * encoded URL and sends the request, and parseOvhResponse turns the JSON "lyrics" field into lines
 * through parsePlainLyrics; a failed status, empty result or any exception yields null.
 */
package com.fentafen.data.repository

import android.util.Log
import com.fentafen.data.lyrics.parsePlainLyrics
import com.fentafen.domain.model.LyricLine
import java.net.URLEncoder
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/** Looks up plain lyrics on lyrics.ovh; returns null when nothing usable is found or the request fails. */
internal suspend fun MusicRepositoryImpl.fetchOvhLyrics(artist: String, title: String): List<LyricLine>? {
    // A blank artist or title skips the network call, because either one would leave an empty path
    // segment in the URL.
    if (artist.isBlank() || title.isBlank()) return null
    return try {
        val encodedArtist = URLEncoder.encode(artist, "UTF-8")
        val encodedTitle = URLEncoder.encode(title, "UTF-8")
        val url = "https://api.lyrics.ovh/v1/$encodedArtist/$encodedTitle"

        val request = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0").build()
        val lines = withCancellableResponse(request) { response -> parseOvhResponse(response) }

        // An empty parsed list is reported as null, so callers see either null or at least one
        // line.
        lines?.takeIf { it.isNotEmpty() }
    } catch (error: Exception) {
        rethrowCancellation(error)
        Log.d("MusicRepository", "Lyrics.ovh unavailable", error)
        null
    }
}

private suspend fun MusicRepositoryImpl.parseOvhResponse(response: Response): List<LyricLine>? {
    if (!response.isSuccessful) return null
    val body = response.body ?: return null
    val raw = readUtf8Limited(body, 2_097_152L) ?: return null
    val json = JSONObject(raw)
    // optString gives an empty string when the key is missing, so a missing field and blank lyrics
    // both end in null below.
    val lyrics = json.optString("lyrics")
    if (lyrics.isBlank()) return null
    return parsePlainLyrics(lyrics)
}
