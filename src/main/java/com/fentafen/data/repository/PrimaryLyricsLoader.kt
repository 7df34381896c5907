/*
 * Resolves lyrics by calling up to three suspend sources in turn, each with its own timeout. Every
 * attempt goes through loadPrimaryLyricsAttempt, which turns a timeout or an ordinary failure into
 * an empty list but lets cancellation propagate.
 */
package com.fentafen.data.repository

import com.fentafen.data.lyrics.hasLineTiming
import com.fentafen.data.lyrics.hasWordTiming
import com.fentafen.data.lyrics.honestLyrics
import com.fentafen.domain.model.LyricLine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

// Word-timed legacy lyrics win outright; otherwise line-timed primary, legacy, then fallback
// results are preferred, and untimed results are used only as a last resort.
internal suspend fun loadPrimaryLyrics(
    primary: suspend () -> List<LyricLine>?,
    fallback: suspend () -> List<LyricLine>?,
    primaryTimeoutMs: Long = 4_000L,
    fallbackTimeoutMs: Long = 5_000L,
    legacy: suspend () -> List<LyricLine>? = { null },
    legacyTimeoutMs: Long = 2_000L,
    durationMs: Long = 0L
): LyricsResolution {
    // Legacy is always queried first. Only word timing from it can end the search before primary
    // runs.
    val legacyResult = loadPrimaryLyricsAttempt(
        durationMs = durationMs,
        timeoutMs = legacyTimeoutMs,
        block = legacy
    )
    if (hasWordTiming(legacyResult)) {
        return LyricsResolution(legacyResult, false)
    }

    val primaryResult = loadPrimaryLyricsAttempt(
        durationMs = durationMs,
        timeoutMs = primaryTimeoutMs,
        block = primary
    )
    if (hasLineTiming(primaryResult)) {
        return LyricsResolution(primaryResult, true)
    }
    if (hasLineTiming(legacyResult)) {
        return LyricsResolution(legacyResult, false)
    }

    // Fallback runs only when neither primary nor legacy produced line timing.
    val fallbackResult = loadPrimaryLyricsAttempt(
        durationMs = durationMs,
        timeoutMs = fallbackTimeoutMs,
        block = fallback
    )
    if (hasLineTiming(fallbackResult)) {
        return LyricsResolution(fallbackResult, false)
    }

    return when {
        // The boolean flag is true only when the primary result is returned.
        primaryResult.isNotEmpty() -> LyricsResolution(primaryResult, true)
        legacyResult.isNotEmpty() -> LyricsResolution(legacyResult, false)
        else -> LyricsResolution(fallbackResult, false)
    }
}

private suspend fun loadPrimaryLyricsAttempt(
    durationMs: Long,
    timeoutMs: Long,
    block: suspend () -> List<LyricLine>?
): List<LyricLine> = try {
    // withTimeoutOrNull yields null when timeoutMs elapses, so a timeout is treated like a source
    // that returned null.
    val raw = withTimeoutOrNull(timeoutMs) { block() }
    honestLyrics(raw ?: emptyList(), durationMs)
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    emptyList()
}
