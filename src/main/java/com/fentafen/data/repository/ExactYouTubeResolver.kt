/*
 * Turns a known YouTube video id into a YOUTUBE source by asking YouTubeInnerTube for a stream URL
 * at qualityPref, with no verification afterwards.
 */
package com.fentafen.data.repository

import com.fentafen.data.remote.YouTubeInnerTube
import com.fentafen.domain.repository.AudioSourceType
import com.fentafen.domain.repository.ResolvedAudioSource

internal class ExactYouTubeResolver(
    private val directYouTubeId: String,
    private val repository: MusicRepositoryImpl,
    private val qualityPref: String
) {
    suspend operator fun invoke(): ResolvedAudioSource? {
        val url = YouTubeInnerTube.getStreamUrl(directYouTubeId, repository.okHttpClient, qualityPref)
        // Only a null URL makes the result null; an empty string is still wrapped as a source.
        return url?.let {
            ResolvedAudioSource(
                sourceType = AudioSourceType.YOUTUBE,
                sourceId = directYouTubeId,
                streamUrl = it
            )
        }
    }
}
