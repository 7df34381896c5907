package com.fentafen.presentation.playlist

import com.fentafen.data.repository.LocalLibraryManager

/** Creates a playlist and straight away adds the given track to it. */
internal suspend fun createPlaylistAndAddTrack(
    localLibrary: LocalLibraryManager,
    name: String,
    track: com.fentafen.domain.model.Track
) {
    // The returned id is needed for the add step, so the playlist must exist before the track is
    // added.
    val playlistId = localLibrary.createPlaylist(name)
    localLibrary.addTrackToPlaylist(playlistId, track)
}
