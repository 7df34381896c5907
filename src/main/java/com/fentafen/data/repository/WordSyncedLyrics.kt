/*
 * Returns word-timed lyrics, preferring a cached alignment that passes honestLyrics for this
 * duration and keeps word timing, and otherwise fetching from LrcMuxLyricsService after yielding.
 */
package com.fentafen.data.repository

import com.fentafen.data.lyrics.hasWordTiming
import com.fentafen.data.lyrics.honestLyrics
import com.fentafen.data.remote.LrcMuxLyricsService
import com.fentafen.domain.model.LyricLine

internal suspend fun MusicRepositoryImpl.wordSyncedLyrics(
    fingerprint: String,
    title: String,
    cleanArtist: String,
    durationMs: Long
): List<LyricLine>? {
    val cacheKey = "lrcmux-native-v1:$fingerprint"
    val cached = wordSyncCache.getCachedAlignment(cacheKey)
    if (cached != null) {
        val verified = honestLyrics(cached, durationMs)
        if (verified != null && hasWordTiming(verified)) return verified
    }
    yieldWhileBackgroundNetwork()
    // Only word-timed results are saved, so line-only or null results are fetched again on the
    // next call.
    return LrcMuxLyricsService.getWordSyncedLyrics(
        title,
        cleanArtist,
        durationMs,
        okHttpClient
    )?.also { lyrics ->
        if (hasWordTiming(lyrics)) wordSyncCache.saveAlignment(cacheKey, lyrics)
    }
}
