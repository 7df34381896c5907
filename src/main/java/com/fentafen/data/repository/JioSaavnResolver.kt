/*
 * Gets the best stream URL for the track's id from EchoSaavnService and, when one comes back,
 * returns it unverified as a JIOSAAVN source keyed by that same id.
 */
package com.fentafen.data.repository

import com.fentafen.data.remote.EchoSaavnService
import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.AudioSourceType
import com.fentafen.domain.repository.ResolvedAudioSource

internal class JioSaavnResolver(
    private val track: Track,
    private val repository: MusicRepositoryImpl
) {
    suspend operator fun invoke(): ResolvedAudioSource? {
        val url = EchoSaavnService.getBestStreamUrl(track.id, repository.okHttpClient)
        return url?.let {
            ResolvedAudioSource(
                sourceType = AudioSourceType.JIOSAAVN,
                sourceId = track.id,
                streamUrl = it
            )
        }
    }
}
