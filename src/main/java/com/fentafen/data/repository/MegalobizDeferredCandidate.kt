/*
 * Builds a Megalobiz lyric candidate, trying a title-plus-artist query before a title-only one.
 */
package com.fentafen.data.repository

internal suspend fun MusicRepositoryImpl.megalobizDeferredCandidate(
    cleanTitle: String,
    primaryArtist: String
): MusicRepositoryImpl.LyricCandidate? {
    val megalobizRaw =
        fetchMegalobizLyrics("$cleanTitle $primaryArtist")
            ?: fetchMegalobizLyrics(cleanTitle)
    return buildCandidate(megalobizRaw, priority = 2, reliability = 0.62)
}
