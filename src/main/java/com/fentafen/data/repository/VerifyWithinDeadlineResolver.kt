/*
 * Runs the repository's verification again on an already resolved source for the track, passing
 * allowUnknownDuration as false, which the NewPipe resolvers leave at its default.
 */
package com.fentafen.data.repository

import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.ResolvedAudioSource

internal class VerifyWithinDeadlineResolver(
    private val repository: MusicRepositoryImpl,
    private val track: Track,
    private val source: ResolvedAudioSource
) {
    suspend operator fun invoke(): ResolvedAudioSource? {
        return repository.verifyResolvedSource(track.id, source, allowUnknownDuration = false)
    }
}
