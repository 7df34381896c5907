/*
 * Waits in 150 ms steps while NetworkFocusManager says background network should yield, then runs
 * the provider block, turning failures into a null result.
 */
package com.fentafen.data.repository

import android.util.Log

import com.fentafen.core.network.NetworkFocusManager
import com.fentafen.data.repository.MusicRepositoryImpl.LyricCandidate

import kotlinx.coroutines.delay

internal suspend fun MusicRepositoryImpl.lyricProviderCandidate(
    block: suspend () -> LyricCandidate?,
): LyricCandidate? =
    try {
        while (NetworkFocusManager.shouldYieldBackgroundNetwork()) {
            delay(150L)
        }
        block()
    } catch (e: Exception) {
        // The exception goes through rethrowCancellation before it is logged and dropped.
        rethrowCancellation(e)
        Log.d("MusicRepository", "Lyrics provider unavailable", e)
        null
    }
