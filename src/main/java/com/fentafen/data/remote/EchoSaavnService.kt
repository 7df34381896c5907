package com.fentafen.data.remote

import android.util.Log
import com.google.gson.Gson
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The EchoSaavn catalog API: song search, songs by id with their stream URLs per quality, artist
 * search and artist details. Each call tries the hosts in turn and takes the first successful
 * answer.
 */
object EchoSaavnService {
    private const val TAG = "EchoSaavnService"
    /**
     * Responses over 2 MiB (2_097_152 bytes) count as a failed host, and the next host is tried.
     */
    private const val MAX_RESPONSE_BYTES = 2_097_152
    /**
     * Hosts are tried in this order on every call, and which one answered last is not remembered.
     */
    private val HOSTS = listOf("https://saavn.dev", "https://saavn.echomusic.fun", "https://jiosaavn-mirror.example")
    private val gson = Gson()

    private data class SongSearchResponse(val success: Boolean = false, val data: SongSearchData? = null)
    private data class SongSearchData(val total: Int = 0, val start: Int = 0, val results: List<EchoSaavnSong> = emptyList())
    private data class SongsResponse(val success: Boolean = false, val data: List<EchoSaavnSong> = emptyList())

    suspend fun searchSongs(query: String, client: OkHttpClient, page: Int = 0, limit: Int = 20): List<EchoSaavnSong> {
        // The query is trimmed and form-encoded, so spaces become '+' and '&' becomes %26.
        val encoded = URLEncoder.encode(query.trim(), "UTF-8")
        val response = get("/api/search/songs?query=$encoded&page=$page&limit=$limit", client, SongSearchResponse::class.java)
        // A missing data object or result list gives an empty list, the same as no hits.
        return response?.data?.results.orEmpty()
    }

    private suspend fun getSong(songId: String, client: OkHttpClient): EchoSaavnSong? {
        val encoded = URLEncoder.encode(songId, "UTF-8")
        // The endpoint answers a list; only its first song is used, and an empty list gives null.
        return get("/api/songs/$encoded", client, SongsResponse::class.java)?.data?.firstOrNull()
    }

    /** The highest quality URL of the song: 320kbps, else the last one listed. */
    suspend fun getBestStreamUrl(songId: String, client: OkHttpClient): String? {
        // Blank URLs are dropped first, so a blank 320kbps entry falls back to the last non-blank
        // one.
        val urls = getSong(songId, client)?.downloadUrl.orEmpty().filter { it.url.isNotBlank() }
        return (urls.firstOrNull { it.quality == "320kbps" } ?: urls.lastOrNull())?.url
    }

    /** Prefers the 500x500 picture, else the last (largest) listed; null when there is none. */
    fun getBestImageUrl(images: List<EchoSaavnQualityUrl>): String? =
        (images.firstOrNull { it.quality == "500x500" } ?: images.lastOrNull())?.url?.takeIf { it.isNotBlank() }

    /** The id of the artist whose name matches [name], else of the first result. */
    suspend fun findArtistId(name: String, client: OkHttpClient): String? {
        val encoded = URLEncoder.encode(name.trim(), "UTF-8")
        val results = get("/api/search/artists?query=$encoded", client, EchoSaavnArtistSearchResponse::class.java)
            ?.data?.results.orEmpty()
        // API names are decoded before comparing, so "Rock &amp; Roll" matches a query of "rock &
        // roll".
        val exact = results.firstOrNull { HtmlEntities.decode(it.name).equals(name.trim(), ignoreCase = true) }
        // A blank id counts as no result.
        return (exact ?: results.firstOrNull())?.id?.takeIf { it.isNotBlank() }
    }

    suspend fun getArtistDetails(artistId: String, client: OkHttpClient): EchoSaavnArtistDetail? {
        val encoded = URLEncoder.encode(artistId, "UTF-8")
        return get("/api/artists/$encoded", client, EchoSaavnArtistResponse::class.java)?.data
    }

    private suspend fun <T : Any> get(path: String, client: OkHttpClient, type: Class<T>): T? = withContext(Dispatchers.IO) {
        for (host in HOSTS) {
            try {
                val request = Request.Builder().url(host + path).header("Accept", "application/json").build()
                // Non-2xx answers and bodies over the cap give null text, which moves on to the
                // next host.
                val text = client.newCall(request).awaitResponse().use { response ->
                    if (!response.isSuccessful) null else response.body?.let { readTextLimited(it, MAX_RESPONSE_BYTES) }
                }
                val parsed = text?.let { gson.fromJson(it, type) }
                // Only a non-null parse ends the loop; a null from Gson also means the next host
                // is tried.
                if (parsed != null) return@withContext parsed
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not logged as a failed host.
                throw e
            } catch (e: Exception) {
                Log.d(TAG, "EchoSaavn host unavailable: $host", e)
            }
        }
        // Null only when every host failed.
        null
    }
}
