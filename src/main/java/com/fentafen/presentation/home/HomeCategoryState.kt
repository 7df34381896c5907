/*
 * Immutable snapshot of one home category's tracks, playlists and load status; with every field
 * left at its default, it is an empty, idle state with no category chosen.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

data class HomeCategoryState(
    val categoryId: String? = null,
    val tracks: List<Track> = emptyList(),
    val playlists: List<HomePlaylistItem> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val reachedLimit: Boolean = false,
)
