package com.fentafen.data.repository

import com.fentafen.data.lyrics.hasLineTiming
import com.fentafen.data.lyrics.honestLyrics
import com.fentafen.domain.model.LyricLine

/**
 * Prefers the disk-cached alignment for this fingerprint; Musixmatch is asked only when there is
 * none or it fails the checks.
 */
internal suspend fun MusicRepositoryImpl.cachedOrMusixmatchLyrics(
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
        // line timing; otherwise Musixmatch is queried.
        if (cached != null && hasLineTiming(cached)) return cached
    }

    return musixmatchLyrics.getLyrics(
        cleanTitle,
        cleanArtist,
        durationMs,
        title
    )
}
