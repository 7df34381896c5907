package com.fentafen.data.repository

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
    // ── LAUNCH ALL PROVIDERS (RACE MODE) ──────────────────────────────────
    val lrcLibSearchDeferred = async { runProvider { lrcLibSearch(cleanTitle, primaryArtist, durationMs) } }
    val netEaseDeferred      = async { runProvider { netEaseSearch(cleanTitle, primaryArtist, durationMs) } }
    val musixmatchDeferred   = async { runProvider { musixmatchSearch(cleanTitle, primaryArtist, durationMs) } }
    val saavnQueryDeferred   = async { runProvider { saavnQuery(cleanTitle, primaryArtist) } }
    val kugouDeferred        = async { runProvider { kugouSearch(cleanTitle, primaryArtist) } }
    val qqMusicDeferred      = async { runProvider { qqMusicSearch(cleanTitle, primaryArtist) } }
    val megalobizDeferred    = async { runProvider { megalobizSearch(cleanTitle, primaryArtist) } }
    val youTubeCuesDeferred = async {
        // Soft 3.5s fuse; only real YouTube video ids (11 chars, not all digits) are looked up.
        val isRealYoutubeId = effectiveSource == AudioSourceType.YOUTUBE &&
                            !effectiveSourceId.isNullOrBlank() &&
                            effectiveSourceId.length == 11 &&
                            effectiveSourceId.any { !it.isDigit() }

        if (isRealYoutubeId) {
            // A timeout here yields null instead of throwing, so a slow cue lookup does not fail
            // the whole search. It only leaves the YouTube slot empty.
            withTimeoutOrNull(3_500L) {
                // isRealYoutubeId already requires a non-blank id, so the id is non-null here.
                youTubeCueLookup(effectiveSourceId!!)
            }
        } else null
    }

    // The list order is the order passed to awaitCandidates. Every deferred must be in this list,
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
        awaitCandidates(deferreds)
    }

    // Cancel any provider still running.
    deferreds.forEach { it.cancel() }

    // A null result here means the overall cap was hit.
    merged ?: emptyList()
}
