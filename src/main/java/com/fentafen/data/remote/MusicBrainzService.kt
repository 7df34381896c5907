/*
 * Builds a search query over the last WINDOW_DAYS for one country and makes a single GET on the IO
 * dispatcher. The JSON answer is read with org.json, and every release with an id, title and date
 * becomes a Track. The list is sorted by the text after the last space of the album field, which
 * is the date. ISO dates compare correctly as text this way, while a year-only date is a shorter
 * string. Any failure other than cancellation is logged and gives an empty list.
 */
package com.fentafen.data.remote

import android.util.Log
import com.fentafen.domain.model.Track
import java.net.URLEncoder
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * MusicBrainz release search: the official releases of one country from the last weeks. Each
 * release becomes a Track whose album text carries the release date ("Single • 2025-06-01"), which
 * the release-date rules read.
 */
object MusicBrainzService {
    private const val BASE_URL = "https://musicbrainz.org/ws/2"
    /** MusicBrainz turns away requests without an application User-Agent. */
    private const val USER_AGENT = "FentaFen/1.0"
    private const val MAX_RESPONSE_BYTES = 2_097_152
    /**
     * Width of the date window; the start is today minus this many days.
     */
    private const val WINDOW_DAYS = 60L

    /** Releases dated within the last 60 days in [country] (ISO code), newest first. */
    suspend fun getNewReleasesByCountry(client: OkHttpClient, country: String, limit: Int = 100): List<Track> =
        withContext(Dispatchers.IO) {
            // LocalDate.now() uses the device's default time zone.
            val today = LocalDate.now()
            // LocalDate prints as yyyy-MM-dd, so the range is two ISO dates. The country is
            // upper-cased to match the API's codes.
            val query = "country:${country.uppercase()} AND status:official AND " +
                "date:[${today.minusDays(WINDOW_DAYS)} TO $today]"
            try {
                // The whole query is URL-encoded once. limit is passed through unchecked.
                val url = "$BASE_URL/release/?query=${URLEncoder.encode(query, "UTF-8")}&fmt=json&limit=$limit"
                val request = Request.Builder().url(url).header("User-Agent", USER_AGENT).build()
                // A non-2xx status, a missing body or one over the cap ends with an empty list.
                val text = client.newCall(request).awaitResponse().use { response ->
                    if (!response.isSuccessful) null else response.body?.let { readTextLimited(it, MAX_RESPONSE_BYTES) }
                } ?: return@withContext emptyList()
                // An answer without a releases array also gives an empty list.
                val releases = JSONObject(text).optJSONArray("releases") ?: return@withContext emptyList()
                (0 until releases.length()).mapNotNull { i ->
                    val release = releases.optJSONObject(i) ?: return@mapNotNull null
                    // optString yields an empty string for a missing key, so releases lacking an
                    // id, title or date are dropped.
                    val id = release.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    val title = release.optString("title").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    val date = release.optString("date").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    // Each credit's name is followed by its joinphrase: "A" with " & " then "B"
                    // gives "A & B". No credits gives an empty artist.
                    val artist = release.optJSONArray("artist-credit")?.let { credits ->
                        (0 until credits.length()).joinToString("") { c ->
                            val credit = credits.optJSONObject(c)
                            credit?.optString("name").orEmpty() + credit?.optString("joinphrase").orEmpty()
                        }
                    }.orEmpty()
                    // Falls back to "Release" when the release group names no primary type.
                    val type = release.optJSONObject("release-group")?.optString("primary-type").orEmpty().ifBlank { "Release" }
                    // The id is prefixed "mb_", and the cover art address is derived from the same
                    // release id.
                    Track(
                        id = "mb_$id",
                        title = title,
                        artist = artist,
                        album = "$type • $date",
                        albumArtUrl = "https://coverartarchive.org/release/$id/front-250",
                    )
                }.sortedByDescending { it.album.substringAfterLast(' ') }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Network, HTTP and JSON errors all end up here.
                Log.w("MusicBrainzService", "Unable to load new releases for $country", e)
                emptyList()
            }
        }
}
