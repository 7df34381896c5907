/*
 * Resolves fallbackVideoId through NewPipe and passes the built NEWPIPE source to
 * verifyResolvedSource, so the result is whatever that check returns, possibly null.
 */
package com.fentafen.data.repository

import com.fentafen.data.remote.NewPipeYouTubeResolver
import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.AudioSourceType
import com.fentafen.domain.repository.ResolvedAudioSource

internal class NewPipeFallbackResolver(
    private val fallbackVideoId: String,
    private val repository: MusicRepositoryImpl,
    private val track: Track
) {
    suspend operator fun invoke(): ResolvedAudioSource? {
        // A missing URL returns null early, so verification is never called.
        val url = NewPipeYouTubeResolver.resolveStreamUrl(fallbackVideoId, repository.okHttpClient)
            ?: return null
        // Verification is keyed by the track's own id, while the source records the fallback video
        // id.
        return repository.verifyResolvedSource(
            trackId = track.id,
            source = ResolvedAudioSource(
                sourceType = AudioSourceType.NEWPIPE,
                sourceId = fallbackVideoId,
                streamUrl = url
            )
        )
    }
}
