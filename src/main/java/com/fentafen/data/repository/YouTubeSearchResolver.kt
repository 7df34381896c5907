/*
 * Searches YouTube for searchQuery and builds a YOUTUBE source from the first candidate whose
 * title, artist and duration pass TrackIdentityVerifier. Only that first match is tried: a bad id
 * or an unusable URL ends with null instead of moving on to the next candidate. Any exception ends
 * as null after logging.
 */
package com.fentafen.data.repository

import android.util.Log
import com.fentafen.data.remote.YouTubeInnerTube
import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.AudioSourceType
import com.fentafen.domain.repository.ResolvedAudioSource
import java.util.concurrent.atomic.AtomicReference

internal class YouTubeSearchResolver(
    private val searchQuery: String,
    private val repository: MusicRepositoryImpl,
    private val terminalYouTubeId: AtomicReference<String?>,
    private val requestedQuality: String,
    private val cleanTitle: String,
    private val cleanArtist: String,
    private val track: Track
) {
    suspend operator fun invoke(): ResolvedAudioSource? {
        return try {
            val candidates = YouTubeInnerTube.searchTracks(searchQuery, repository.okHttpClient).first
            var resolved: ResolvedAudioSource? = null
            for (candidate in candidates) {
                if (!TrackIdentityVerifier.isMatch(
                        expectedTitle = cleanTitle,
                        expectedArtist = cleanArtist,
                        candidateTitle = candidate.title,
                        candidateArtist = candidate.artist,
                        expectedDurationMs = track.durationMs,
                        candidateDurationMs = candidate.durationMs
                    )
                ) continue
                val candidateId = candidate.id
                if (!MusicRepositoryImpl.YOUTUBE_VIDEO_ID.matches(candidateId)) break
                // compareAndSet writes only while the shared reference is still null, so the first
                // matching id recorded there stays, even if its URL then fails.
                terminalYouTubeId.compareAndSet(null, candidateId)
                val url = YouTubeInnerTube.getStreamUrl(candidateId, repository.okHttpClient, requestedQuality)
                if (url.isNullOrBlank() || !url.startsWith("https://")) break
                resolved = ResolvedAudioSource(
                    sourceType = AudioSourceType.YOUTUBE,
                    sourceId = candidateId,
                    streamUrl = url
                )
                break
            }
            resolved
        } catch (e: Exception) {
            // The exception goes to rethrowCancellation first; anything that call does not throw
            // is logged and becomes null.
            repository.rethrowCancellation(e)
            Log.d("MusicRepository", "Verified YouTube search resolver failed", e)
            null
        }
    }
}
