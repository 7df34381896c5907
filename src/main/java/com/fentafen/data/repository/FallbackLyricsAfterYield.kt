/*
 * Callers wait until yieldWhileBackgroundNetwork returns, and then get exactly what
 * getFallbackLyrics returns, using the same arguments.
 */
package com.fentafen.data.repository

import com.fentafen.domain.model.LyricLine
import com.fentafen.domain.repository.AudioSourceType

/**
 * Yields to playback before running the fallback lyric chain.
 */
internal suspend fun MusicRepositoryImpl.fallbackLyricsAfterYield(
    trackId: String,
    title: String,
    artist: String,
    audioSource: AudioSourceType,
    audioSourceId: String,
    durationMs: Long
): List<LyricLine>? {
    // This runs first, so the fallback requests start only after it returns.
    yieldWhileBackgroundNetwork()
    return getFallbackLyrics(trackId, title, artist, audioSource, audioSourceId, durationMs)
}
