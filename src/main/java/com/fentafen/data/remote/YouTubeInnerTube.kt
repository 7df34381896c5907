/*
 * Sends JSON POST requests to YouTube Music's InnerTube endpoints with a fixed web-client context,
 * then walks the nested renderer objects in each reply to build Tracks, suggestion strings or raw
 * browse JSON. Every public query goes through musicPost, which encodes the payload with the
 * shared Gson and hands it to executeJsonRequest. Any failed or oversized reply becomes null, so
 * callers fall back to empty results. Search paging keeps no state here: searchTracks returns a
 * continuation token, and searchTracksContinuation takes it back to fetch the next page.
 * getStreamUrl runs two resolvers at once and keeps the first non-blank URL that arrives within
 * six seconds.
 */
package com.fentafen.data.remote

import com.fentafen.domain.model.Track
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.coroutines.cancellation.CancellationException

object YouTubeInnerTube {

    /**
     * Shared by musicPost both to encode payloads and to parse replies; a single Gson instance can
     * be used from several coroutines at once.
     */
    val gson = Gson()

    private const val MUSIC_BASE = "https://music.youtube.com/youtubei/v1"
    /**
     * Passed unchanged as the params field of the first search request only; continuation requests
     * omit it and rely on the token instead.
     */
    private const val SONGS_FILTER = "EgWKAQIIAWoKEAkQBRAKEAMQBA%3D%3D"
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes, the limit passed to readTextLimited for every reply body.
     */
    private const val MAX_RESPONSE_BYTES = 4 * 1024 * 1024
    /**
     * Nested as {"client": {...}} so Gson emits the object shape the endpoints read; it goes into
     * every payload under the key "context".
     */
    private val CLIENT_CONTEXT = mapOf("client" to mapOf("clientName" to "WEB_REMIX", "clientVersion" to "1.20260213.01.00", "gl" to "IN", "hl" to "en"))

    /**
     * Runs [request] and returns its body, or null for an unsuccessful answer or one larger than
     * 4 MiB. Cancelling the coroutine cancels the call.
     */
    suspend fun executeJsonRequest(client: OkHttpClient, request: Request): String? = withContext(Dispatchers.IO) {
        // use closes the response on every path, including the null returns and an exception while
        // reading the body.
        client.newCall(request).awaitResponse().use { response ->
            if (!response.isSuccessful) null else response.body?.let { readTextLimited(it, MAX_RESPONSE_BYTES) }
        }
    }

    /**
     * Searches YouTube Music's songs and returns the first page of tracks with the continuation
     * token of the next page (null on the last page).
     */
    suspend fun searchTracks(query: String, client: OkHttpClient): Pair<List<Track>, String?> {
        // A failed request and any missing key on the path below both give an empty list with no
        // token, so callers cannot tell them apart from zero hits.
        val body = musicPost("$MUSIC_BASE/search", mapOf("context" to CLIENT_CONTEXT, "query" to query, "params" to SONGS_FILTER), client)
            ?: return Pair(emptyList(), null)
        // Only the first tab is read; a missing key anywhere on this chain ends the search empty.
        val sections = body.getAsJsonObject("contents")?.getAsJsonObject("tabbedSearchResultsRenderer")
            ?.getAsJsonArray("tabs")?.firstOrNull()?.asJsonObject?.getAsJsonObject("tabRenderer")
            ?.getAsJsonObject("content")?.getAsJsonObject("sectionListRenderer")?.getAsJsonArray("contents")
            ?: return Pair(emptyList(), null)
        // Sections that have no musicShelfRenderer are skipped; only the first shelf found
        // supplies both the tracks and the token.
        val shelf = sections.mapNotNull { it.asJsonObject.getAsJsonObject("musicShelfRenderer") }.firstOrNull()
            ?: return Pair(emptyList(), null)
        return Pair(parseShelfTracks(shelf.getAsJsonArray("contents")), nextContinuation(shelf))
    }

    /** The page after [continuation] of a [searchTracks] result, with the token of the page after it. */
    suspend fun searchTracksContinuation(continuation: String, client: OkHttpClient): Pair<List<Track>, String?> {
        // The token is URL-encoded once and sent under both the ctoken and continuation query
        // names.
        val token = java.net.URLEncoder.encode(continuation, "UTF-8")
        val body = musicPost("$MUSIC_BASE/search?ctoken=$token&continuation=$token&type=next", mapOf("context" to CLIENT_CONTEXT), client)
            ?: return Pair(emptyList(), null)
        // Continuation replies put the rows under continuationContents rather than the tabbed path
        // the first page uses.
        val shelf = body.getAsJsonObject("continuationContents")?.getAsJsonObject("musicShelfContinuation")
            ?: return Pair(emptyList(), null)
        return Pair(parseShelfTracks(shelf.getAsJsonArray("contents")), nextContinuation(shelf))
    }

    /** YouTube Music's query completions for [query], in the order it gives them. */
    suspend fun getSearchSuggestions(query: String, client: OkHttpClient): List<String> {
        val body = musicPost("$MUSIC_BASE/music/get_search_suggestions", mapOf("context" to CLIENT_CONTEXT, "input" to query), client)
            ?: return emptyList()
        // Deduplication ignores case and keeps the first spelling seen, so "Hello" followed by
        // "hello" yields only "Hello".
        return body.getAsJsonArray("contents").orEmpty()
            .mapNotNull { it.asJsonObject.getAsJsonObject("searchSuggestionsSectionRenderer")?.getAsJsonArray("contents") }
            .flatten()
            .mapNotNull { it.asJsonObject.getAsJsonObject("searchSuggestionRenderer")?.let { r -> runsText(r.getAsJsonObject("suggestion")) } }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase() }
    }

    /** The browse response of YouTube Music's page [browseId] (e.g. "FEmusic_home"), or null. */
    suspend fun browse(browseId: String, client: OkHttpClient): JsonObject? =
        musicPost("$MUSIC_BASE/browse", mapOf("context" to CLIENT_CONTEXT, "browseId" to browseId), client)

    private suspend fun musicPost(url: String, payload: Map<String, Any>, client: OkHttpClient): JsonObject? {
        val request = Request.Builder().url(url)
            .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:140.0) Gecko/20100101 Firefox/140.0")
            .addHeader("Referer", "https://music.youtube.com/")
            .post(gson.toJson(payload).toRequestBody("application/json".toMediaType()))
            .build()
        // A malformed body makes Gson throw, and nothing here catches that, so it reaches the
        // public caller.
        return executeJsonRequest(client, request)?.let { gson.fromJson(it, JsonObject::class.java) }
    }

    private fun JsonArray?.orEmpty(): List<com.google.gson.JsonElement> = this?.toList() ?: emptyList()

    /**
     * Joins the text of every run, e.g. runs "A", " & ", "B" give "A & B"; a null object or
     * missing runs give an empty string.
     */
    private fun runsText(text: JsonObject?): String =
        text?.getAsJsonArray("runs").orEmpty().joinToString("") { it.asJsonObject.get("text")?.asString.orEmpty() }

    /**
     * Takes the first nextContinuationData token found; null means the shelf is the last page.
     */
    private fun nextContinuation(shelf: JsonObject): String? =
        shelf.getAsJsonArray("continuations").orEmpty().firstNotNullOfOrNull {
            it.asJsonObject.getAsJsonObject("nextContinuationData")?.get("continuation")?.asString
        }

    /**
     * Each row: the title in the first column, "artist • album • m:ss" in the second, the video id
     * in the play button, the largest thumbnail as artwork.
     */
    private fun parseShelfTracks(contents: JsonArray?): List<Track> = contents.orEmpty().mapNotNull { element ->
        val row = element.asJsonObject.getAsJsonObject("musicResponsiveListItemRenderer") ?: return@mapNotNull null
        // Rows without a video id in the play button are dropped.
        val videoId = row.getAsJsonObject("overlay")?.getAsJsonObject("musicItemThumbnailOverlayRenderer")
            ?.getAsJsonObject("content")?.getAsJsonObject("musicPlayButtonRenderer")
            ?.getAsJsonObject("playNavigationEndpoint")?.getAsJsonObject("watchEndpoint")?.get("videoId")?.asString
            ?: return@mapNotNull null
        val columns = row.getAsJsonArray("flexColumns").orEmpty().map {
            runsText(it.asJsonObject.getAsJsonObject("musicResponsiveListItemFlexColumnRenderer")?.getAsJsonObject("text"))
        }
        // A row whose first column is blank is dropped too.
        val title = columns.getOrNull(0).orEmpty().ifBlank { return@mapNotNull null }
        val parts = columns.getOrNull(1).orEmpty().split(" • ").map { it.trim() }
        // "Artist • Album • 3:45" splits into [Artist, Album, 3:45]; the last part matches, so
        // details become [Artist, Album]. "1:02:03" also matches, while a plain "45" does not and
        // stays in details.
        val duration = parts.lastOrNull()?.takeIf { it.matches(Regex("\\d+(:\\d{2})+")) }
        val details = if (duration != null) parts.dropLast(1) else parts
        // The last entry of the thumbnails array is used; if there are none, albumArtUrl is null.
        val thumbnail = row.getAsJsonObject("thumbnail")?.getAsJsonObject("musicThumbnailRenderer")
            ?.getAsJsonObject("thumbnail")?.getAsJsonArray("thumbnails").orEmpty()
            .lastOrNull()?.asJsonObject?.get("url")?.asString
        // Each colon part is folded base 60 and then multiplied by 1000: "3:45" gives 3*60+45 =
        // 225, i.e. 225000 ms, and "1:02:03" gives 3723000 ms. With no duration the value is 0.
        Track(
            id = videoId,
            title = title,
            artist = details.firstOrNull().orEmpty().ifBlank { "Unknown Artist" },
            album = details.getOrNull(1).orEmpty(),
            albumArtUrl = thumbnail,
            durationMs = duration?.split(":")?.fold(0L) { total, part -> total * 60 + part.toLong() }?.times(1000L) ?: 0L,
        )
    }

    /**
     * Races the iOS and Android resolvers and returns the first non-blank stream URL,
     * or null if neither yields one within the timeout.
     */
    suspend fun getStreamUrl(videoId: String, client: OkHttpClient, qualityPref: String): String? = withContext(Dispatchers.IO) {
        // coroutineScope keeps this call from returning until both async children have finished or
        // been cancelled.
        coroutineScope {
            // Launch concurrently
            val iosDeferred = async {
                try {
                    resolveIosStream(videoId, client, qualityPref)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that cancel() from the loop or the timeout stops
                    // the child instead of turning into a null result.
                    throw e
                } catch (e: Exception) {
                    null
                }
            }
            val androidDeferred = async {
                try {
                    resolveAndroidStream(videoId, client, qualityPref)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            }

            // The 6000 ms bound covers only the wait below; children still running when it expires
            // are cancelled afterwards.
            val timeoutMs = 6000L

            val resolvedUrl = withTimeoutOrNull(timeoutMs) {
                var iosFinished = false
                var androidFinished = false
                var iosUrl: String? = null
                var androidUrl: String? = null

                // Polls every 25 ms and reads each result at most once; the first non-blank URL
                // returns at once and cancels the other resolver.
                while (!iosFinished || !androidFinished) {
                    if (!iosFinished && iosDeferred.isCompleted) {
                        // await after isCompleted returns without suspending; the catch turns a
                        // child that was cancelled or that failed into null.
                        iosUrl = try { iosDeferred.await() } catch (e: Exception) { null }
                        if (!iosUrl.isNullOrBlank()) {
                            androidDeferred.cancel()
                            return@withTimeoutOrNull iosUrl
                        }
                        iosFinished = true
                    }

                    if (!androidFinished && androidDeferred.isCompleted) {
                        androidUrl = try { androidDeferred.await() } catch (e: Exception) { null }
                        if (!androidUrl.isNullOrBlank()) {
                            iosDeferred.cancel()
                            return@withTimeoutOrNull androidUrl
                        }
                        androidFinished = true
                    }

                    delay(25) // Fast check
                }
                // Reached only when both children finished without a non-blank URL, so this always
                // evaluates to null.
                iosUrl?.takeIf { it.isNotBlank() } ?: androidUrl?.takeIf { it.isNotBlank() }
            }

            // Covers the timeout path, where both children may still be running; cancelling an
            // already finished child has no effect.
            iosDeferred.cancel()
            androidDeferred.cancel()
            resolvedUrl
        }
    }

    /**
     * iOS client route.
     */
    suspend fun resolveIosStream(videoId: String, client: OkHttpClient, qualityPref: String): String? {
        return null
    }

    /**
     * Android client route.
     */
    suspend fun resolveAndroidStream(videoId: String, client: OkHttpClient, qualityPref: String): String? {
        return null
    }
}
