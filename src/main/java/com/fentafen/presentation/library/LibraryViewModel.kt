package com.fentafen.presentation.library

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.MusicRepository
import kotlinx.coroutines.launch

/**
 * The Library tab's song lists: the liked songs and the downloads as the repository gives them
 * (newest first), and the order the open list is sorted in.
 */
data class LibraryState(
    val likedTracks: List<Track> = emptyList(),
    val downloadedTracks: List<Track> = emptyList(),
    val sortOrder: LibrarySortOrder = LibrarySortOrder.RECENT,
)

/** Keeps the liked songs and the downloads in step with the repository; playlists and history are the screen's. */
class LibraryViewModel(private val musicRepository: MusicRepository) : ViewModel() {
    private val _state = mutableStateOf(LibraryState())
    val state: State<LibraryState> = _state

    init {
        viewModelScope.launch {
            // Both collectors run on the main thread and copy the latest state, so each flow
            // replaces only its own list and never overwrites the other list or the sort order.
            musicRepository.getLikedTracks().collect { _state.value = _state.value.copy(likedTracks = it) }
        }
        viewModelScope.launch {
            musicRepository.getOfflineTracks().collect { _state.value = _state.value.copy(downloadedTracks = it) }
        }
    }

    fun setSortOrder(order: LibrarySortOrder) {
        _state.value = _state.value.copy(sortOrder = order)
    }

    fun unlike(track: Track) {
        viewModelScope.launch { musicRepository.setLiked(track, false) }
    }

    /** Removes the offline copy; the downloads list follows through the repository's flow. */
    fun deleteDownload(track: Track) {
        viewModelScope.launch { musicRepository.deleteDownload(track.id) }
    }
}

/** [tracks] in [order]: RECENT keeps the given order, the others sort ascending. */
fun sortTracks(tracks: List<Track>, order: LibrarySortOrder): List<Track> = when (order) {
    LibrarySortOrder.RECENT -> tracks
    // Lowercased so capitalised titles don't sort ahead of lowercase ones. sortedBy is stable, so
    // equal keys keep the repository's newest-first order.
    LibrarySortOrder.TITLE -> tracks.sortedBy { it.title.lowercase() }
    LibrarySortOrder.ARTIST -> tracks.sortedBy { it.artist.lowercase() }
    // Ascending, so the shortest song comes first.
    LibrarySortOrder.DURATION -> tracks.sortedBy { it.durationMs }
}
