/*
 * Reads the capped JSON body, Base64-decodes its "content" field into UTF-8 LRC text and parses
 * it.
 */
package com.fentafen.data.repository

import android.util.Base64
import com.fentafen.data.lyrics.LrcLyricsParser
import com.fentafen.domain.model.LyricLine
import okhttp3.Response
import org.json.JSONObject

internal suspend fun MusicRepositoryImpl.parseKugouLyricsResponse(response: Response): List<LyricLine>? {
    if (!response.isSuccessful) return null
    val body = response.body ?: return null
    val json = readUtf8Limited(body, 2_097_152L) ?: return null
    val encoded = JSONObject(json).optString("content")
    if (encoded.isBlank()) return null

    val lrcText = String(Base64.decode(encoded, Base64.DEFAULT), Charsets.UTF_8)
    // Text that parses to no lines returns null rather than an empty list.
    return LrcLyricsParser.parse(lrcText).takeIf { it.isNotEmpty() }
}
