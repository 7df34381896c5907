/*
 * Looks up a search query through the YouTube Music InnerTube search endpoint and returns the
 * video ID of the first playable result, or null. The request body is built as nested maps and
 * serialized with the shared YouTubeInnerTube Gson instance, then sent through
 * YouTubeInnerTube.executeJsonRequest. The reply is walked along a fixed chain of renderer keys,
 * and any missing step yields null rather than an error.
 */
package com.fentafen.data.remote

import android.util.Log
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.CancellationException

private suspend fun resolveVideoId(query: String, client: OkHttpClient): String? { return try {
        val payload = mapOf("context" to mapOf("client" to mapOf("clientName" to "WEB_REMIX","clientVersion" to "1.20260213.01.00","gl" to "IN","hl" to "en")),"query" to query,"params" to "EgWKAQIIAWoKEAkQBRAKEAMQBA%3D%3D")
        val body = YouTubeInnerTube.gson.toJson(payload)
        val request = Request.Builder().url("https://music.youtube.com/youtubei/v1/search").addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:140.0) Gecko/20100101 Firefox/140.0").addHeader("Referer", "https://music.youtube.com/").addHeader("Content-Type", "application/json").post(body.toRequestBody("application/json".toMediaType())).build()
        // A null body from executeJsonRequest ends the lookup with null before any parsing is
        // attempted.
        val responseBody = YouTubeInnerTube.executeJsonRequest(client, request) ?: return null
        val searchResponse = YouTubeInnerTube.gson.fromJson(responseBody, JsonObject::class.java)

        val tabs = searchResponse.getAsJsonObject("contents")?.getAsJsonObject("tabbedSearchResultsRenderer")?.getAsJsonArray("tabs")
        // Only the first tab is read; an empty tabs array makes get(0) throw, which the generic
        // handler below turns into null.
        val sectionListRenderer = tabs?.get(0)?.asJsonObject?.getAsJsonObject("tabRenderer")?.getAsJsonObject("content")?.getAsJsonObject("sectionListRenderer") ?: return null
        val itemSectionContents = sectionListRenderer.getAsJsonArray("contents") ?: return null

        // Sections without a musicShelfRenderer are skipped, so the first item, in response order,
        // that carries a play-button videoId wins.
        for (sectionContent in itemSectionContents) {
            val musicShelfRenderer = sectionContent.asJsonObject?.getAsJsonObject("musicShelfRenderer") ?: continue
            val contents = musicShelfRenderer.getAsJsonArray("contents") ?: continue

            for (item in contents) {
                val videoId = item.asJsonObject
                    ?.getAsJsonObject("musicResponsiveListItemRenderer")
                    ?.getAsJsonObject("overlay")
                    ?.getAsJsonObject("musicItemThumbnailOverlayRenderer")
                    ?.getAsJsonObject("content")
                    ?.getAsJsonObject("musicPlayButtonRenderer")
                    ?.getAsJsonObject("playNavigationEndpoint")
                    ?.getAsJsonObject("watchEndpoint")
                    ?.get("videoId")
                    ?.asString
                if (videoId != null) return videoId
            }
        }
        null

    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Other failures, such as asJsonObject on a non-object element or malformed JSON, are
        // logged and reported as null.
        Log.w("YouTubeInnerTube", "Unable to resolve a video ID", e)
        null
    }
}
