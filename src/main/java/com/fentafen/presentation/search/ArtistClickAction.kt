package com.fentafen.presentation.search

import com.fentafen.domain.model.Track

/**
 * Passes only the artist string, not the whole track, to the callback.
 */
internal class ArtistClickAction(private val onArtistClick: (String) -> Unit, private val track: Track): () -> Unit {
    override fun invoke() = onArtistClick(track.artist)
}
