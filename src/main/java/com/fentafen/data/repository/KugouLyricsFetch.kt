package com.fentafen.data.repository

import android.util.Log
import com.fentafen.domain.model.LyricLine
import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONObject

/**
 * Searches Kugou's lyric index, keeps the best verified candidate ([chooseKugouCandidate]) and
 * downloads its LRC ([parseKugouLyricsResponse]); null when nothing matches or a request fails.
 */
internal suspend fun MusicRepositoryImpl.fetchKugouLyrics(
    query: String,
    expectedTitle: String,
    expectedArtist: String,
): List<LyricLine>? = try {
    // Encoded so that spaces, "&" and "#" in a title stay inside the keyword parameter instead of
    // splitting the query string.
    val keyword = URLEncoder.encode(query, "UTF-8")
    val search = Request.Builder()
        .url("https://lyrics.kugou.com/search?ver=1&man=yes&client=pc&keyword=$keyword")
        .header("User-Agent", "Mozilla/5.0")
        .build()
    // Null when no search result passes chooseKugouCandidate; in that case no download request is
    // made.
    val candidate = withCancellableResponse(search) { chooseKugouCandidate(it, expectedTitle, expectedArtist) }
    candidate?.let {
        val download = Request.Builder()
            .url("https://lyrics.kugou.com/download?ver=1&client=pc&id=${it.id}&accesskey=${it.accessKey}&fmt=lrc&charset=utf8")
            .header("User-Agent", "Mozilla/5.0")
            .build()
        withCancellableResponse(download) { response -> parseKugouLyricsResponse(response) }
    }
} catch (e: Exception) {
    // Cancellation must reach the caller. Every other failure, including a bad search or download,
    // becomes null.
    rethrowCancellation(e)
    Log.d("MusicRepository", "Kugou lyrics unavailable", e)
    null
}

/** A text field of a Kugou candidate; Kugou names the title "song". Blank or "null" gives null. */
internal fun JSONObject.parseKugouMetaField(key: String): String? =
    listOf(key, if (key == "title") "song" else key)
        .map { optString(it).trim() }
        .firstOrNull { it.isNotEmpty() && it != "null" }
