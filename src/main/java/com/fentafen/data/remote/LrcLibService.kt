/*
 * Each public method builds its address from BASE_URL through url(), adding query parameters that
 * OkHttp percent-encodes, then hands it to get(). get() runs the call on the IO dispatcher and
 * decodes the body with Gson into the requested class. Searches decode a JSON array and copy it
 * into a list. Every failure reaches the caller as an IOException, so callers must catch it.
 */
package com.fentafen.data.remote

import com.fentafen.data.remote.model.LrcResponse
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The LRCLIB lyrics API: the exact record for a track, and searches by free text or by fields.
 * An unsuccessful answer throws, as does an answer over 2 MiB.
 */
class LrcLibService(private val client: OkHttpClient) {
    private val gson = Gson()

    /** The record for exactly this artist, title and (within LRCLIB's 2 s) duration. */
    suspend fun getLyrics(artistName: String, trackName: String, albumName: String?, duration: Double?): LrcResponse =
        get(
            url("get")
                .addQueryParameter("artist_name", artistName)
                .addQueryParameter("track_name", trackName)
                .apply { albumName?.let { addQueryParameter("album_name", it) } }
                .apply { duration?.let { addQueryParameter("duration", Math.round(it).toString()) } }
                .build(),
            LrcResponse::class.java,
        )

    /**
     * Free-text search sent as "q". An empty JSON array gives an empty list, not an error.
     */
    suspend fun searchLyrics(query: String): List<LrcResponse> =
        get(url("search").addQueryParameter("q", query).build(), Array<LrcResponse>::class.java).toList()

    /**
     * A null artist leaves artist_name out rather than sending it empty.
     */
    suspend fun searchLyricsByFields(trackName: String, artistName: String?): List<LrcResponse> =
        get(
            url("search")
                .addQueryParameter("track_name", trackName)
                .apply { artistName?.let { addQueryParameter("artist_name", it) } }
                .build(),
            Array<LrcResponse>::class.java,
        ).toList()

    private fun url(endpoint: String): HttpUrl.Builder = "$BASE_URL/$endpoint".toHttpUrl().newBuilder()

    private suspend fun <T : Any> get(url: HttpUrl, type: Class<T>): T = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).header("Accept", "application/json").build()
        // use() closes the response on both the return and the throw paths.
        client.newCall(request).awaitResponse().use { response ->
            if (!response.isSuccessful) throw IOException("LRCLIB answered ${response.code}")
            // Null here covers both a missing body and one over MAX_RESPONSE_BYTES, which
            // readTextLimited rejects.
            val text = response.body?.let { readTextLimited(it, MAX_RESPONSE_BYTES) }
                ?: throw IOException("LRCLIB answer missing or too large")
            // Gson gives null for an empty body text, which is turned into an error rather than
            // returned.
            gson.fromJson(text, type) ?: throw IOException("LRCLIB answer empty")
        }
    }

    private companion object {
        const val BASE_URL = "https://lrclib.net/api"
        const val MAX_RESPONSE_BYTES = 2_097_152
    }
}
