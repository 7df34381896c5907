package com.fentafen.presentation.playlist

import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.MusicRepository

/** Run one search query and return the first match (or null). */
suspend fun searchFirstTrack(musicRepository: MusicRepository, query: String): Track? =
    musicRepository.searchTracks(query).firstOrNull()
