/*
 * Awaits each provider job in list order, keeping non-null candidates and dropping failed jobs.
 */
package com.fentafen.data.repository

import android.util.Log
import com.fentafen.data.repository.MusicRepositoryImpl.LyricCandidate

import kotlinx.coroutines.Deferred

internal suspend fun MusicRepositoryImpl.collectCandidates(
    all: List<Deferred<LyricCandidate?>>,
): List<LyricCandidate> = all.mapNotNull { job ->
    try {
        job.await()
    } catch (error: Exception) {
        // Runs before logging, so a rethrown exception never becomes null.
        rethrowCancellation(error)
        Log.d("MusicRepository", "Lyrics provider job failed", error)
        null
    }
}
