/*
 * Follows the same path as the fallback NewPipe resolver but for directYouTubeId: the NewPipe
 * stream URL becomes a NEWPIPE source that verifyResolvedSource checks against the track's id.
 */
package com.fentafen.data.repository

import com.fentafen.data.remote.NewPipeYouTubeResolver
import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.AudioSourceType
import com.fentafen.domain.repository.ResolvedAudioSource

internal class NewPipeSourceResolver(
    private val directYouTubeId: String,
    private val repository: MusicRepositoryImpl,
    private val track: Track
) {
    suspend operator fun invoke(): ResolvedAudioSource? {
        // Without a URL it returns null here and skips verification entirely.
        val url = NewPipeYouTubeResolver.resolveStreamUrl(directYouTubeId, repository.okHttpClient)
            ?: return null
        return repository.verifyResolvedSource(
            trackId = track.id,
            source = ResolvedAudioSource(
                sourceType = AudioSourceType.NEWPIPE,
                sourceId = directYouTubeId,
                streamUrl = url
            )
        )
    }
}
