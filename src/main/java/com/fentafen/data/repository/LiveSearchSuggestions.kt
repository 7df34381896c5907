/*
 * Builds search suggestions by trying three sources in turn: the YouTube suggest endpoint, then
 * YouTubeInnerTube, then recent searches containing the query. If a remote source throws or
 * returns nothing, the next one is tried, but cancellation is rethrown.
 */
package com.fentafen.data.repository

import android.util.Log
import com.fentafen.data.remote.YouTubeInnerTube
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import okhttp3.Request
import org.json.JSONArray

internal suspend fun MusicRepositoryImpl.liveSearchSuggestions(query: String): List<String> {
    val normalizedQuery = query.trim()
    // A blank query skips the network and returns the first eight recent searches.
    if (normalizedQuery.isEmpty()) return getRecentSearches().take(8)

    try {
        val encoded = URLEncoder.encode(normalizedQuery, "UTF-8")
        val request = Request.Builder()
            .url("https://suggestqueries-clients6.youtube.com/complete/search?client=firefox&ds=yt&q=$encoded")
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
            .build()
        val networkSuggestions = withCancellableResponse(request) { response ->
            val body = if (!response.isSuccessful) null else response.body?.string()
            // A failed HTTP status gives no body, so the list is empty and the InnerTube source is
            // tried next.
            body?.let {
                val json = JSONArray(it)
                // Index 1 of the response array holds the suggestions. Blanks are dropped, case
                // variants such as "Song" and "song" keep only the first, and then eight are kept.
                json.optJSONArray(1)?.let { array ->
                    (0 until array.length()).map { index -> array.optString(index) }
                        .filter { value -> value.isNotBlank() }
                        .distinctBy { value -> value.lowercase() }
                        .take(8)
                }
            }.orEmpty()
        }
        if (networkSuggestions.isNotEmpty()) return networkSuggestions
    } catch (error: CancellationException) {
        // This is rethrown so that cancelling the caller stops here instead of trying the next
        // source.
        throw error
    } catch (error: Exception) {
        Log.d("MusicRepository", "YouTube query suggestions unavailable", error)
    }

    try {
        val innerTubeSuggestions = YouTubeInnerTube.getSearchSuggestions(normalizedQuery, okHttpClient)
        if (innerTubeSuggestions.isNotEmpty()) return innerTubeSuggestions
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Log.d("MusicRepository", "InnerTube query suggestions unavailable", error)
    }

    // Fall back to matching recent searches when no remote source produced suggestions.
    return getRecentSearches().filter { recent ->
        recent.contains(normalizedQuery, ignoreCase = true)
    }.take(8)
}
