/*
 * Runs up to three LrcLib lookups, ranking each step's results with bestLrcLibCandidate against
 * the clean title, primary artist and duration in milliseconds; a null from lrcLibCall skips that
 * step's ranking.
 */
package com.fentafen.data.repository

import com.fentafen.data.repository.MusicRepositoryImpl.LyricCandidate
import kotlin.jvm.internal.Ref

// Tries the exact lookup, then the field lookup, then a free-text search, stopping at the first
// synced match; the best plain match so far is kept in retainedLrcCandidate.
internal suspend fun MusicRepositoryImpl.fastCandidate(
    retainedLrcCandidate: Ref.ObjectRef<LyricCandidate?>,
    primaryArtist: String,
    cleanTitle: String,
    durationSec: Double?,
    durationMs: Long,
): LyricCandidate? {
    val get = lrcLibCall {
        // The single exact-lookup result is wrapped in a list so the same ranking code applies.
        listOf(lrcLibService.getLyrics(primaryArtist, cleanTitle, null, durationSec))
    }
    val candidate = get
        ?.let { bestLrcLibCandidate(cleanTitle, primaryArtist, durationMs, candidates = it) }
    retainedLrcCandidate.element = candidate
    if (candidate?.isSynced == true) return candidate

    // Later steps are capped at 250 ms each.
    val fields = lrcLibCall(timeoutMs = 250L) {
        searchLyricsByFieldsCandidate(cleanTitle, primaryArtist)
    }
        ?.let { bestLrcLibCandidate(cleanTitle, primaryArtist, durationMs, candidates = it) }
    // A null field result keeps the earlier candidate.
    retainedLrcCandidate.element = fields ?: retainedLrcCandidate.element
    if (fields?.isSynced == true) return fields

    val search = lrcLibCall(timeoutMs = 250L) {
        val query = if (primaryArtist.isNotBlank()) "$cleanTitle $primaryArtist" else cleanTitle
        lrcLibService.searchLyrics(query)
    }
    // The search result is never retained; failing it, the field candidate wins over the exact
    // one.
    return search?.let { bestLrcLibCandidate(cleanTitle, primaryArtist, durationMs, candidates = it) }
        ?: fields
        ?: candidate
}
