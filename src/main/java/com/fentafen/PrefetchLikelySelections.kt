/*
 * Prefetches streaming URLs for tracks the user is likely to select. It asks the repository for at
 * most 30 tracks, after a 400 ms pause.
 */
package com.fentafen

import androidx.compose.runtime.State
import com.fentafen.data.player.PlaybackState
import com.fentafen.domain.model.Track
import kotlinx.coroutines.delay

internal suspend fun prefetchLikelySelections(
    showOnboardingOverlay: Boolean,
    likelySelections: List<Track>,
    deps: AppDependencies,
    isOnline: State<Boolean>,
    playbackState: State<PlaybackState>,
) {
    if (!isOnline.value) {
        return
    }
    // Skips the prefetch while onboarding is shown, while playback is buffering, or when the list
    // is empty.
    if (showOnboardingOverlay || playbackState.value.isBuffering || likelySelections.isEmpty()) {
        return
    }
    // Short pause before prefetching streaming URLs.
    delay(400)
    deps.musicRepository.prefetchStreamingUrls(
        tracks = likelySelections,
        maxTracks = 30,
    )
}
