package com.fentafen.data.repository

import okhttp3.Response

import org.json.JSONObject

/**
 * Parses a Musixmatch token endpoint response, returning `message.body.user_token`
 * when present and non-blank. Returns null for a non-2xx response, an empty body,
 * or a missing/blank token field; malformed JSON throws.
 */
fun MusicRepositoryImpl.extractMusixmatchToken(response: Response): String? {
    if (!response.isSuccessful) return null
    val body = response.body ?: return null
    // Bodies over 2 MiB are rejected as null.
    val bodyStr = readUtf8Limited(body, 2_097_152L) ?: return null
    // Malformed JSON throws here rather than returning null.
    val json = JSONObject(bodyStr)
    val message = json.optJSONObject("message") ?: return null
    val msgBody = message.optJSONObject("body") ?: return null
    // optString yields an empty string for a missing key, so the blank check below covers absence
    // too.
    val token = msgBody.optString("user_token")
    return if (token.isNullOrBlank()) null else token
}
