/*
 * Immutable holder of one keyed, titled list of tracks plus a mood string.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

data class HomeMoodShelf(
    val key: String,
    val title: String,
    val subtitle: String,
    val filterMood: String,
    val tracks: List<Track>,
)
