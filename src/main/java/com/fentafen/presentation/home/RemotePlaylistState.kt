/*
 * Immutable playlist state; defaults mean no playlist, no tracks, not loading and no error.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

data class RemotePlaylistState(
    val playlist: HomePlaylistItem? = null,
    val tracks: List<Track> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
