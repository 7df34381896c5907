package com.fentafen.data.repository

import com.google.gson.Gson
import com.google.gson.JsonArray

import okhttp3.Response

/**
 * Parses a skip-segment response, extracting each valid `[start, end]`
 * second pair from `segment` arrays. Entries with a missing or short
 * segment array are skipped. Returns an empty list for non-2xx or
 * empty-body responses.
 */
fun MusicRepositoryImpl.parseSkipSegments(response: Response): List<Pair<Long, Long>> {
    if (!response.isSuccessful) return emptyList()
    val body = response.body ?: return emptyList()
    // Bodies over 512 KiB yield an empty list.
    val bodyStr = readUtf8Limited(body, 524_288L) ?: return emptyList()
    // A body that is not a JSON array makes Gson throw; so does a non-object entry at
    // asJsonObject.
    val array = Gson().fromJson(bodyStr, JsonArray::class.java)
    val segments = mutableListOf<Pair<Long, Long>>()
    for (entry in array) {
        val obj = entry.asJsonObject
        val segArr = obj.getAsJsonArray("segment") ?: continue
        if (segArr.size() < 2) continue
        // Segment bounds are fractional seconds; round them to whole seconds.
        val start = Math.round(segArr[0].asDouble)
        val end = Math.round(segArr[1].asDouble)
        // Reject nonsensical segments (negative start, end ≤ start) and
        // segments ending after 24 hours.
        if (start >= 0L && end > start && end <= 86400L) {
            segments.add(start to end)
        }
    }
    return segments
}
