/*
 * Builds a lyric candidate from a YouTube video's captions. It first waits until background
 * network is allowed, then tries word-timed and then line-timed fetches through okHttpClient.
 * Failures give null.
 */
package com.fentafen.data.repository

import android.util.Log

import com.fentafen.core.network.NetworkFocusManager
import com.fentafen.data.remote.YouTubeInnerTube
import com.fentafen.data.remote.getYouTubeTimedLyrics
import com.fentafen.data.remote.getYouTubeWordTimedLyrics
import com.fentafen.data.repository.MusicRepositoryImpl.LyricCandidate
import com.fentafen.domain.model.LyricLine

import kotlinx.coroutines.delay

// Prefers word-timed lyrics, then falls back to line-timed captions.
internal suspend fun MusicRepositoryImpl.youTubeCaptionLyricCandidate(
    videoId: String,
    buildCandidate: (List<LyricLine>?, Double, Int) -> LyricCandidate?,
): LyricCandidate? =
    try {
        while (NetworkFocusManager.shouldYieldBackgroundNetwork()) {
            delay(150L)
        }
        val wordTimed = YouTubeInnerTube.getYouTubeWordTimedLyrics(videoId, okHttpClient)
        // An empty word-timed list falls through to the line-timed fetch, just as null does.
        if (!wordTimed.isNullOrEmpty()) {
            buildCandidate(wordTimed, 1.0, 0)
        } else {
            val lines = YouTubeInnerTube.getYouTubeTimedLyrics(videoId, okHttpClient)
            when {
                lines.isNullOrEmpty() -> null
                // Line captions take this branch only with at least two lines and one nonzero
                // timestamp. For example, a single line, or lines all at 0 ms, take the 0.5 and 2
                // branch.
                lines.size > 1 && lines.any { it.timestampMs > 0L } -> buildCandidate(lines, 0.97, 0)
                else -> buildCandidate(lines, 0.5, 2)
            }
        }
    } catch (e: Exception) {
        rethrowCancellation(e)
        Log.d("MusicRepository", "YouTube caption lyrics unavailable", e)
        null
    }
