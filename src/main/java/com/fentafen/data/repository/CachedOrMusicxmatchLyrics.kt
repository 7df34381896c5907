package com.fentafen.data.repository

import com.fentafen.data.lyrics.hasLineTiming
import com.fentafen.data.lyrics.honestLyrics
import com.fentafen.domain.model.LyricLine

internal suspend fun MusicRepositoryImpl.cachedOrMusicxmatchLyrics(
    fingerprint: String,
    cleanTitle: String,
    cleanArtist: String,
    durationMs: Long,
    title: String
): List<LyricLine>? {
    val cachedAlignment = primaryLyricsDiskCache.getCachedAlignment(fingerprint)
    if (cachedAlignment != null) {
        val cached = honestLyrics(cachedAlignment, durationMs)
        // A cached alignment is used only if it passes honestLyrics for this duration and keeps
        // line timing; otherwise Musicxmatch is queried.
        if (cached != null && hasLineTiming(cached)) return cached
    }

    val musicxmatch = musicxmatchLyrics.getLyrics(
        cleanTitle,
        cleanArtist,
        durationMs,
        title
    )
    return musicxmatch
}
