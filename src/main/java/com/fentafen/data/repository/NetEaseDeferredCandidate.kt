/*
 * Builds a NetEase lyric candidate from a combined title-and-artist query, falling back to the
 * title alone, with the duration sent on both calls.
 */
package com.fentafen.data.repository

internal suspend fun MusicRepositoryImpl.netEaseDeferredCandidate(
    cleanTitle: String,
    primaryArtist: String,
    durationMs: Long
): MusicRepositoryImpl.LyricCandidate? {
    val netEaseRaw =
        fetchNetEaseLyrics("$cleanTitle $primaryArtist", cleanTitle, primaryArtist, durationMs)
            ?: fetchNetEaseLyrics(cleanTitle, cleanTitle, primaryArtist, durationMs)
    return buildCandidate(netEaseRaw, priority = 1, reliability = 0.72)
}
