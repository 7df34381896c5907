package com.fentafen.data.repository

import com.fentafen.data.remote.YouTubeInnerTube
import com.fentafen.domain.repository.AudioSourceType
import com.fentafen.domain.repository.ResolvedAudioSource

/**
 * Resolves a stream for an already known YouTube id; no identity or URL-scheme checks are applied
 * here.
 */
private class ExactYouTubeResolver(
    private val directYouTubeId: String,
    private val repository: MusicRepositoryImpl,
    private val qPref: String
) {
    suspend operator fun invoke(): ResolvedAudioSource? {
        // A null URL yields null, letting the caller move to another resolver.
        val url = YouTubeInnerTube.getStreamUrl(directYouTubeId, repository.okHttpClient, qPref)
        return url?.let {
            ResolvedAudioSource(
                type = AudioSourceType.YOUTUBE,
                directYouTubeId = directYouTubeId,
                directStreamUrl = it
            )
        }
    }
}
