/*
 * Parses a suggestion response as a JSON array whose second element holds words, keeping each
 * non-blank word once, in order.
 */
package com.fentafen.data.repository

import okhttp3.Response
import org.json.JSONArray

internal suspend fun MusicRepositoryImpl.networkSuggestions(response: Response): List<String> {
    if (!response.isSuccessful) return emptyList()
    // Reads at most 512 KiB of the body as UTF-8.
    val text = response.body?.let { readUtf8Limited(it, 512 * 1024L) } ?: ""
    val json = JSONArray(text)
    val suggestions = json.getJSONArray(1)
    val result = mutableListOf<String>()
    for (i in 0 until suggestions.length()) {
        val word = suggestions.getString(i)
        if (word.isNotBlank() && !result.contains(word)) result.add(word)
    }
    return result
}
