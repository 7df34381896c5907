/*
 * Looks up Saavn lyrics and passes them to buildCandidate with 0.68 and 1.
 */
package com.fentafen.data.repository

import com.fentafen.data.repository.MusicRepositoryImpl.LyricCandidate
import com.fentafen.domain.model.LyricLine

// Tries "title artist" first, then the bare title.
internal suspend fun MusicRepositoryImpl.saavnLyricCandidate(
    cleanTitle: String,
    primaryArtist: String,
    buildCandidate: (List<LyricLine>?, Double, Int) -> LyricCandidate?,
): LyricCandidate? {
    // Both fetches get the same title and artist as their last two arguments. Only the query
    // string changes.
    val raw = fetchSaavnLyrics("$cleanTitle $primaryArtist", cleanTitle, primaryArtist)
        ?: fetchSaavnLyrics(cleanTitle, cleanTitle, primaryArtist)
    return buildCandidate(raw, 0.68, 1)
}
