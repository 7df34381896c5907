package com.fentafen.presentation.playlist

import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.MusicRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Fan out all searches of a chunk at once.
suspend fun CoroutineScope.matchChunk(
    chunk: List<Pair<String, String>>,
    musicRepository: MusicRepository,
): List<Track> = chunk.map { (title, artist) ->
    async { matchImportedTrack(title, artist, musicRepository) }
}.awaitAll().filterNotNull()
