/*
 * Caps a provider call at 1,800 ms. Time spent waiting for the network yield counts toward that
 * limit, and a timeout gives null.
 */
package com.fentafen.data.repository

import com.fentafen.data.repository.MusicRepositoryImpl.LyricCandidate

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MusicRepositoryImpl.lyricProviderWithTimeout(
    block: suspend () -> LyricCandidate?,
): LyricCandidate? = withTimeoutOrNull(1_800L) {
    lyricProviderCandidate(block)
}
