/*
 * Reads the JSON body under a 2,097,152-byte cap and scores the listed candidates against the
 * expected title and artist with LyricsVerifier. A failed request, a missing body, a null read or
 * an empty "candidates" array each yield null before any scoring.
 */
package com.fentafen.data.repository

import okhttp3.Response
import org.json.JSONObject

// Scores the first five candidates and keeps the best one only if it passes synced acceptance.
internal suspend fun MusicRepositoryImpl.chooseKugouCandidate(
    response: Response,
    expectedTitle: String,
    expectedArtist: String,
): MusicRepositoryImpl.KugouCandidate? {
    if (!response.isSuccessful) return null
    val body = response.body ?: return null
    val json = readUtf8Limited(body, 2_097_152L) ?: return null
    val candidates = JSONObject(json).optJSONArray("candidates") ?: return null
    if (candidates.length() == 0) return null

    var best: MusicRepositoryImpl.KugouCandidate? = null
    // With seven candidates only indices 0 to 4 are scored. Entries lacking an id or accesskey are
    // skipped but still use up one of the five slots.
    val limit = minOf(candidates.length(), 5)
    for (i in 0 until limit) {
        val candidate = candidates.getJSONObject(i)
        val id = candidate.optString("id")
        val accessKey = candidate.optString("accesskey")
        if (id.isBlank() || accessKey.isBlank()) continue
        val title = candidate.parseKugouMetaField("title")
        val artist = candidate.parseKugouMetaField("singer")
        val score = LyricsVerifier.candidateScore(
            expectedTitle = expectedTitle,
            expectedArtist = expectedArtist,
            candidateTitle = title,
            candidateArtist = artist,
        )
        // Strict greater-than keeps the earliest candidate on a tied score.
        if (best == null || score > best.score) {
            best = MusicRepositoryImpl.KugouCandidate(id, accessKey, score)
        }
    }
    return best?.takeIf { LyricsVerifier.isSyncedAcceptance(it.score) }
}
