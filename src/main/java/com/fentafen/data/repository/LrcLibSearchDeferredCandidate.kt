/*
 * Searches LrcLib with one query that joins title and artist, then picks the best result by title,
 * artist and duration.
 */
package com.fentafen.data.repository

internal suspend fun MusicRepositoryImpl.lrcLibSearchDeferredCandidate(
    cleanTitle: String,
    primaryArtist: String,
    durationMs: Long
): MusicRepositoryImpl.LyricCandidate? {
    val searchResults = lrcLibCall(300L) {
        lrcLibService.searchLyrics(
            listOf(cleanTitle, primaryArtist)
                .filter { it.isNotBlank() }
                .joinToString(" ")
        )
    } ?: return null
    return bestLrcLibCandidate(
        cleanTitle = cleanTitle,
        primaryArtist = primaryArtist,
        durationMs = durationMs,
        candidates = searchResults
    )
}
