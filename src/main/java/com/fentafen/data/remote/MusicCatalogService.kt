package com.fentafen.data.remote

import android.util.Log
import com.fentafen.core.ApiConfig
import com.google.gson.Gson
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The legacy song catalog of the app's own API, the last search fallback when neither YouTube nor
 * Saavn finds anything. The bases come from [ApiConfig]; the first that answers is remembered.
 */
class MusicCatalogService(private val client: OkHttpClient) {

    /** status is false when the catalog could not run the search; results may then be missing. */
    data class SearchEnvelope(val status: Boolean = false, val results: List<SearchItem>? = null)

    /** One catalog song; duration is in seconds. */
    data class SearchItem(
        val id: String = "",
        val title: String = "",
        val artist: String = "",
        val album: String = "",
        val image: String? = null,
        val duration: Long = 0L,
        val streamUrl: String? = null,
    )

    private val gson = Gson()

    /**
     * Null only when every base failed; a catalog that is reached but finds nothing still returns
     * its envelope.
     */
    suspend fun searchSongs(query: String): SearchEnvelope? = withContext(Dispatchers.IO) {
        /**
         * Form encoding sends spaces as '+'.
         */
        val encoded = URLEncoder.encode(query, "UTF-8")
        /**
         * Bases come in ApiConfig's order, and the loop stops at the first usable answer.
         */
        for (base in ApiConfig.candidates()) {
            try {
                val request = Request.Builder().url("$base/api/catalog/search?query=$encoded").build()
                val text = client.newCall(request).awaitResponse().use { response ->
                    if (!response.isSuccessful) null else response.body?.let { readTextLimited(it, MAX_RESPONSE_BYTES) }
                }
                // A non-2xx answer, a body over 2 MiB or a null parse moves on to the next base.
                val envelope = text?.let { gson.fromJson(it, SearchEnvelope::class.java) } ?: continue
                // A base is recorded only after it gave a parsed envelope.
                ApiConfig.remember(base)
                return@withContext envelope
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the caller is not logged as an unreachable base.
                throw e
            } catch (e: Exception) {
                Log.d("MusicCatalogService", "Catalog search unavailable at $base", e)
            }
        }
        null
    }

    private companion object {
        const val MAX_RESPONSE_BYTES = 2_097_152
    }
}
