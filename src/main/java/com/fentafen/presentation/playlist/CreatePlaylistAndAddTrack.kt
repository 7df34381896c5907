package com.fentafen.presentation.playlist

import com.fentafen.data.repository.LocalLibraryManager

/** Создаёт плейлист и сразу добавляет в него переданный трек. */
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
