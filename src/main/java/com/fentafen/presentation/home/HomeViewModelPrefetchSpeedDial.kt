/*
 * Hands the given tracks to the repository's streaming-URL prefetch with a fixed 6.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal suspend fun prefetchSpeedDial(model: HomeViewModel, prefetchList: List<Track>) {
        model.musicRepository.prefetchStreamingUrls(prefetchList, 6)
    }
