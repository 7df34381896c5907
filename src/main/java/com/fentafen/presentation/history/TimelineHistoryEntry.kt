/*
 * Pairs a played track with the time it was played.
 */
package com.fentafen.presentation.history

import com.fentafen.domain.model.Track

internal data class TimelineHistoryEntry(
    val track: Track,
    val playedAt: Long,
)
