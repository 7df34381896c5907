/*
 * Builds a Kugou lyric candidate from a combined title-and-artist search, retried with the title
 * alone.
 */
package com.fentafen.data.repository

internal suspend fun MusicRepositoryImpl.kugouDeferredCandidate(
    cleanTitle: String,
    primaryArtist: String
): MusicRepositoryImpl.LyricCandidate? {
    // The title-only query runs only if the first query returns null.
    val kugouRaw =
        fetchKugouLyrics("$cleanTitle $primaryArtist", cleanTitle, primaryArtist)
            ?: fetchKugouLyrics(cleanTitle, cleanTitle, primaryArtist)
    return buildCandidate(kugouRaw, priority = 2, reliability = 0.66)
}
