/*
 * Queries the iTunes Search API for podcast shows and episodes, maps the JSON results into
 * PodcastShow and PodcastEpisode values, and converts those into Track values for playback. The
 * trending, popular and category helpers all pass a search term to searchPodcasts, while
 * getEpisodes uses the lookup endpoint for a single show id. Both network methods run on
 * Dispatchers.IO with a caller-supplied OkHttpClient and read a size-capped body. HTTP failures,
 * missing results and parse errors become an empty list, and only cancellation is rethrown. The
 * toTrack overloads are pure conversions that add an id prefix and fall back to a default artwork
 * URL.
 */
package com.fentafen.data.remote

import android.util.Log
import com.fentafen.domain.model.Track
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Holds no mutable state, only constants, so concurrent calls share nothing except the client each
 * caller passes in.
 */
object PodcastService {
    private const val BASE_URL = "https://itunes.apple.com"
    /**
     * Passed to readTextLimited as the body cap for both the search and lookup responses.
     */
    private const val MAX_RESPONSE_BYTES = 2_097_152
    private const val FALLBACK_THUMBNAIL_URL = "https://i.ytimg.com/vi/34Na4j8AVgA/hqdefault.jpg"

    /** Hardcoded genres for categorical filtering */
    val POPULAR_CATEGORIES = listOf(
        "Technology", "True Crime", "Comedy", "News", "Music", "Business",
        "Health & Fitness", "Science", "Society & Culture", "Arts", "Education", "History"
    )

    /** Fetches trending podcast shows using the iTunes search API */
    suspend fun getTrendingPodcasts(client: OkHttpClient, limit: Int = 30): List<PodcastShow> {
        // We query the iTunes search index with a fixed "trending" search term
        return searchPodcasts(client, "trending top podcast", limit)
    }

    /** Fetches highly popular shows */
    suspend fun getPopularShows(client: OkHttpClient, limit: Int = 30): List<PodcastShow> {
        return searchPodcasts(client, "popular podcast show", limit)
    }

    /** Fetches shows filtered by category */
    suspend fun getPodcastsByCategory(client: OkHttpClient, category: String, limit: Int = 30): List<PodcastShow> {
        // The category is sent verbatim as a free-text search term, so results match the text
        // rather than a strict genre field.
        return searchPodcasts(client, category, limit)
    }

    /** Searches for shows using the iTunes Search API */
    suspend fun searchPodcasts(
        client: OkHttpClient,
        query: String,
        limit: Int = 30
    ): List<PodcastShow> = withContext(Dispatchers.IO) {
        // A blank or whitespace-only query still produces a request, searching "technology"
        // instead.
        val safeQuery = query.trim().ifBlank { "technology" }
        try {
            val url = "$BASE_URL/search?term=${URLEncoder.encode(safeQuery, "UTF-8")}&media=podcast&limit=$limit"
            val request = Request.Builder().url(url).build()
            // Because use closes the response in a finally block, the early return@withContext
            // exits still release the connection.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext emptyList<PodcastShow>()

                val responseBody = response.body?.let { readTextLimited(it, MAX_RESPONSE_BYTES) }.orEmpty()
                // An empty or missing body gives "", which JSONObject rejects with a
                // JSONException; the generic catch turns that into an empty list.
                val json = JSONObject(responseBody)
                val results = json.optJSONArray("results") ?: return@withContext emptyList<PodcastShow>()

                val shows = mutableListOf<PodcastShow>()
                for (i in 0 until results.length()) {
                    val obj = results.optJSONObject(i) ?: continue
                    // The show id prefers collectionId and falls back to trackId; optString yields
                    // the numeric id as text.
                    val showId = obj.optString("collectionId").takeIf { it.isNotBlank() } ?: obj.optString("trackId", "")
                    val title = obj.optString("trackName").takeIf { it.isNotBlank() } ?: obj.optString("collectionName", "")
                    // Entries missing either an id or a title are dropped, so the result can hold
                    // fewer shows than limit.
                    if (showId.isBlank() || title.isBlank()) continue

                    shows.add(
                        PodcastShow(
                            id = showId,
                            title = title,
                            author = obj.optString("artistName", "Podcast Creator"),
                            artworkUrl = obj.optString("artworkUrl600").takeIf { it.isNotBlank() }
                                ?: obj.optString("artworkUrl100", "").takeIf { it.isNotBlank() },
                            feedUrl = obj.optString("feedUrl", "").takeIf { it.isNotBlank() },
                            genre = obj.optString("primaryGenreName", "Podcast"),
                            trackCount = obj.optInt("trackCount", 0),
                            releaseDate = obj.optString("releaseDate", "")
                        )
                    )
                }
                // The list is the value of the use block and so becomes the result of withContext.
                shows
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown before the generic catch so a cancelled coroutine stops
            // instead of quietly returning an empty list.
            throw ce
        } catch (e: Exception) {
            Log.w("PodcastService", "Unable to search podcasts", e)
            emptyList()
        }
    }

    /** Fetches episode items for a specific show ID */
    suspend fun getEpisodes(
        client: OkHttpClient,
        podcastId: String,
        limit: Int = 20
    ): List<PodcastEpisode> = withContext(Dispatchers.IO) {
        // A blank id returns immediately, without making a network request.
        if (podcastId.isBlank()) return@withContext emptyList()
        try {
            // Lookup iTunes API including episode entity
            val url = "$BASE_URL/lookup?id=$podcastId&entity=podcastEpisode&limit=$limit"
            val request = Request.Builder().url(url).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext emptyList<PodcastEpisode>()

                val responseBody = response.body?.let { readTextLimited(it, MAX_RESPONSE_BYTES) }.orEmpty()
                val json = JSONObject(responseBody)
                val results = json.optJSONArray("results") ?: return@withContext emptyList<PodcastEpisode>()

                val episodes = mutableListOf<PodcastEpisode>()
                // The first lookup result is the show itself, so episodes start at index 1
                for (i in 1 until results.length()) {
                    val obj = results.optJSONObject(i) ?: continue

                    // Rows without a trackId or trackName are skipped, which also drops any
                    // non-episode row after the first.
                    val trackId = obj.optString("trackId", "")
                    val trackName = obj.optString("trackName", "")
                    if (trackId.isBlank() || trackName.isBlank()) continue

                    val podcastTitle = obj.optString("collectionName", "")

                    // The audio URL prefers episodeUrl, then previewUrl, and is null when both are
                    // blank; the artwork prefers the 600 size, then the 160 size.
                    episodes.add(
                        PodcastEpisode(
                            id = trackId,
                            title = trackName,
                            podcastTitle = podcastTitle,
                            audioUrl = (obj.optString("episodeUrl").takeIf { it.isNotBlank() } ?: obj.optString("previewUrl", "")).takeIf { it.isNotBlank() },
                            artworkUrl = obj.optString("artworkUrl600").takeIf { it.isNotBlank() } ?: obj.optString("artworkUrl160", "").takeIf { it.isNotBlank() },
                            durationMs = obj.optLong("trackTimeMillis", 0L),
                            releaseDate = obj.optString("releaseDate", ""),
                            description = obj.optString("description", "")
                        )
                    )
                }
                episodes
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Log.w("PodcastService", "Unable to load podcast episodes", e)
            emptyList()
        }
    }

    /** Converts podcast metadata object to the unified playback [Track] entity */
    fun toTrack(show: PodcastShow): Track {
        // The "podcast_" prefix keeps show ids apart from "pod_ep_" episode ids. For example,
        // genre "Comedy" with trackCount 12 gives the album "Comedy • 12 Episodes", and a null
        // genre falls back to "Podcast".
        return Track(
            id = "podcast_${show.id}",
            title = show.title,
            artist = show.author,
            album = "${show.genre ?: "Podcast"} • ${show.trackCount} Episodes",
            albumArtUrl = show.artworkUrl ?: FALLBACK_THUMBNAIL_URL,
            durationMs = 0L
        )
    }

    /** Converts individual podcast episode to audio index Track */
    fun toTrack(ep: PodcastEpisode): Track {
        // Unlike a show, an episode carries its duration and a streamingUrl, which is null when
        // neither audio field was present.
        return Track(
            id = "pod_ep_${ep.id}",
            title = ep.title,
            artist = ep.podcastTitle,
            album = "Podcast Episode",
            albumArtUrl = ep.artworkUrl ?: FALLBACK_THUMBNAIL_URL,
            durationMs = ep.durationMs,
            streamingUrl = ep.audioUrl
        )
    }
}
