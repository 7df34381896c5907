package com.fentafen.data.remote

import android.util.Log
import com.fentafen.domain.model.Track
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Audius discovery API: trending tracks, artists and playlists. Audius tracks stream straight from
 * the discovery node, so their Track carries its stream URL.
 */
object AudiusService {
    private const val BASE_URL = "https://discoveryprovider.audius.co"
    private const val APP_NAME = "fentafen"
    private const val MAX_RESPONSE_BYTES = 2_097_152

    /** Trending tracks of the week as playable tracks; ids are "audius_<id>". */
    suspend fun getTrendingTracks(client: OkHttpClient, limit: Int = 50): List<Track> =
        getData(client, "/v1/tracks/trending?time=week&limit=$limit").mapNotNull { obj ->
            val id = obj.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val title = obj.optString("title").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            Track(
                id = "audius_$id",
                title = title,
                artist = obj.optJSONObject("user")?.optString("name").orEmpty(),
                album = obj.optString("genre").ifBlank { "Audius" },
                albumArtUrl = image(obj.optJSONObject("artwork")),
                durationMs = obj.optLong("duration", 0L) * 1000L,
                streamingUrl = "$BASE_URL/v1/tracks/$id/stream?app_name=$APP_NAME",
            )
        }

    suspend fun getTrendingArtists(client: OkHttpClient, limit: Int = 30): List<AudiusArtist> =
        getData(client, "/v1/users/top?limit=$limit").mapNotNull { obj ->
            val id = obj.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val name = obj.optString("name").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            AudiusArtist(
                id = id,
                name = name,
                handle = obj.optString("handle"),
                photoUrl = image(obj.optJSONObject("profile_picture")),
                followerCount = obj.optInt("follower_count", 0),
                bio = obj.optString("bio").takeIf { it.isNotBlank() },
            )
        }

    suspend fun getTrendingPlaylists(client: OkHttpClient, limit: Int = 30): List<AudiusPlaylist> =
        getData(client, "/v1/playlists/trending?time=week&limit=$limit").mapNotNull { obj ->
            val id = obj.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val title = obj.optString("playlist_name").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            AudiusPlaylist(
                id = id,
                title = title,
                author = obj.optJSONObject("user")?.optString("name").orEmpty(),
                artworkUrl = image(obj.optJSONObject("artwork")),
                trackCount = obj.optInt("track_count", 0),
                description = obj.optString("description").takeIf { it.isNotBlank() },
            )
        }

    /** The 480x480 picture, else the largest other size; null when there is none. */
    private fun image(sizes: JSONObject?): String? =
        listOf("480x480", "1000x1000", "150x150")
            .firstNotNullOfOrNull { size -> sizes?.optString(size)?.takeIf { it.isNotBlank() } }

    /** The objects of the answer's "data" array; an error or a bad answer gives none. */
    private suspend fun getData(client: OkHttpClient, path: String): List<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val separator = if ('?' in path) '&' else '?'
            val request = Request.Builder().url("$BASE_URL$path${separator}app_name=$APP_NAME").build()
            val text = client.newCall(request).awaitResponse().use { response ->
                if (!response.isSuccessful) null else response.body?.let { readTextLimited(it, MAX_RESPONSE_BYTES) }
            } ?: return@withContext emptyList()
            val data: JSONArray = JSONObject(text).optJSONArray("data") ?: return@withContext emptyList()
            (0 until data.length()).mapNotNull { data.optJSONObject(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("AudiusService", "Unable to load $path", e)
            emptyList()
        }
    }
}
