/*
 * Builds one query from title, artist and duration and tries the lyrics endpoint on each base from
 * ApiConfig.candidates(), in order. The first base that answers with a readable body is
 * remembered, and its text goes to LrcMuxLyricsParser along with durationMs. A failing or
 * unreachable base only moves the loop on. A blank title or no answering base gives null.
 */
package com.fentafen.data.remote

import android.util.Log
import com.fentafen.core.ApiConfig
import com.fentafen.domain.model.LyricLine
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The app server's LrcMux lyrics: lines with word timings when it has them, in the JSON that
 * [LrcMuxLyricsParser] reads. The API bases are tried in turn.
 */
internal object LrcMuxLyricsService {
    private const val TAG = "LrcMuxLyricsService"
    private const val MAX_RESPONSE_BYTES = 2 * 1024 * 1024

    suspend fun getWordSyncedLyrics(
        title: String,
        artist: String,
        durationMs: Long,
        client: OkHttpClient,
    ): List<LyricLine>? = withContext(Dispatchers.IO) {
        if (title.isBlank()) return@withContext null
        // Duration goes out in whole seconds, truncated: 215900 ms becomes 215.
        val query = "track_name=${URLEncoder.encode(title, "UTF-8")}&artist_name=${URLEncoder.encode(artist, "UTF-8")}" +
            "&duration=${durationMs / 1000L}"
        for (base in ApiConfig.candidates()) {
            try {
                val request = Request.Builder()
                    .url("${base.trimEnd('/')}/api/lyrics/lrcmux?$query")
                    .header("Accept", "application/json")
                    .build()
                // A non-2xx answer, or a body that is missing or over the cap, skips to the next
                // base without remembering this one.
                val text = client.newCall(request).awaitResponse().use { response ->
                    if (!response.isSuccessful) null else response.body?.let { readTextLimited(it, MAX_RESPONSE_BYTES) }
                } ?: continue
                // The base is remembered before parsing, once it has answered.
                ApiConfig.remember(base)
                return@withContext LrcMuxLyricsParser.parse(text, durationMs)
            } catch (e: CancellationException) {
                // Rethrown so the catch-all below does not swallow coroutine cancellation.
                throw e
            } catch (e: Exception) {
                Log.d(TAG, "LrcMux unavailable on $base", e)
            }
        }
        null
    }
}
