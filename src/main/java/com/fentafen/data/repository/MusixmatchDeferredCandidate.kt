/*
 * Builds a Musixmatch lyric candidate, first querying with the title, artist and duration.
 */
package com.fentafen.data.repository

internal suspend fun MusicRepositoryImpl.musixmatchDeferredCandidate(
    cleanTitle: String,
    primaryArtist: String,
    durationMs: Long
): MusicRepositoryImpl.LyricCandidate? {
    // The retry passes an empty artist and moves the artist to the fourth argument.
    val musixRaw =
        fetchMusixmatchLyrics(cleanTitle, primaryArtist, durationMs)
            ?: fetchMusixmatchLyrics(cleanTitle, "", durationMs, primaryArtist)
    return buildCandidate(musixRaw, priority = 1, reliability = 0.85)
}
