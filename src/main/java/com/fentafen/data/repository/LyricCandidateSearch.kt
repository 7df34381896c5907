package com.fentafen.data.repository

import com.fentafen.domain.model.LyricLine
import com.fentafen.domain.repository.AudioSourceType
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Launch the parallel external lyric searches. The whole search is capped at
 * seven seconds; on timeout no candidates are returned. Every provider still
 * running afterwards is cancelled.
 */
internal suspend fun MusicRepositoryImpl.searchExternalLyricCandidates(
    cleanTitle: String,
    primaryArtist: String,
    durationMs: Long,
    effectiveSourceId: String?,
    effectiveSource: AudioSourceType
): List<MusicRepositoryImpl.LyricCandidate> = coroutineScope {
    val build: (List<LyricLine>?, Double, Int) -> MusicRepositoryImpl.LyricCandidate? =
        { lines, reliability, priority -> buildCandidate(lines, priority, reliability) }
    // ── LAUNCH ALL PROVIDERS (RACE MODE) ──────────────────────────────────
    val lrcLibSearchDeferred = async { lyricProviderWithTimeout { lrcLibSearchDeferredCandidate(cleanTitle, primaryArtist, durationMs) } }
    val netEaseDeferred      = async { lyricProviderWithTimeout { netEaseDeferredCandidate(cleanTitle, primaryArtist, durationMs) } }
    val musixmatchDeferred   = async { lyricProviderWithTimeout { musixmatchDeferredCandidate(cleanTitle, primaryArtist, durationMs) } }
    val saavnQueryDeferred   = async { lyricProviderWithTimeout { saavnLyricCandidate(cleanTitle, primaryArtist, build) } }
    val kugouDeferred        = async { lyricProviderWithTimeout { kugouDeferredCandidate(cleanTitle, primaryArtist) } }
    val qqMusicDeferred      = async { lyricProviderWithTimeout { qqMusicLyricCandidate(cleanTitle, primaryArtist, build) } }
    val megalobizDeferred    = async { lyricProviderWithTimeout { megalobizDeferredCandidate(cleanTitle, primaryArtist) } }
    val youTubeCuesDeferred = async {
        // Soft 3.5s fuse; only real YouTube video ids (11 chars, not all digits) are looked up.
        val isRealYouTubeId = effectiveSource == AudioSourceType.YOUTUBE &&
                            !effectiveSourceId.isNullOrBlank() &&
                            effectiveSourceId.length == 11 &&
                            effectiveSourceId.any { !it.isDigit() }

        if (isRealYouTubeId) {
            // A timeout here yields null instead of throwing, so a slow cue lookup does not fail
            // the whole search. It only leaves the YouTube slot empty.
            withTimeoutOrNull(3_500L) {
                // isRealYouTubeId already requires a non-blank id, so the id is non-null here.
                youTubeCaptionLyricCandidate(effectiveSourceId!!, build)
            }
        } else null
    }

    // The list order is the order passed to collectCandidates. Every deferred must be in this list,
    // or the cancel loop below will miss it.
    val deferreds = listOf(
        lrcLibSearchDeferred, netEaseDeferred, musixmatchDeferred,
        saavnQueryDeferred,
        kugouDeferred, qqMusicDeferred, megalobizDeferred,
        youTubeCuesDeferred
    )

    // Overall hard cap.
    val merged = withTimeoutOrNull(7_000L) {
        // If this passes seven seconds, withTimeoutOrNull returns null and all partial results are
        // dropped.
        collectCandidates(deferreds)
    }

    // Cancel any provider still running.
    deferreds.forEach { it.cancel() }

    // A null result here means the overall cap was hit.
    merged ?: emptyList()
}
