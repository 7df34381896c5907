/*
 * Looks up QQ Music lyrics and passes them to buildCandidate with 0.7 and 2.
 */
package com.fentafen.data.repository

import com.fentafen.data.repository.MusicRepositoryImpl.LyricCandidate
import com.fentafen.domain.model.LyricLine

// Tries "title artist" first, then the bare title.
internal suspend fun MusicRepositoryImpl.qqMusicLyricCandidate(
    cleanTitle: String,
    primaryArtist: String,
    buildCandidate: (List<LyricLine>?, Double, Int) -> LyricCandidate?,
): LyricCandidate? {
    // The bare-title retry runs only when the first fetch returns null. An empty list is kept and
    // passed on.
    val raw = fetchQQMusicLyrics("$cleanTitle $primaryArtist", cleanTitle, primaryArtist)
        ?: fetchQQMusicLyrics(cleanTitle, cleanTitle, primaryArtist)
    return buildCandidate(raw, 0.7, 2)
}
