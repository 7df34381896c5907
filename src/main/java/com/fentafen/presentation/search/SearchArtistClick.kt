/*
 * Click handler that passes the bound track's artist string to the artist callback.
 */
package com.fentafen.presentation.search

import com.fentafen.domain.model.Track

internal class SearchArtistClick(private val onArtistClick: (String) -> Unit, private val track: Track): () -> Unit {
    override fun invoke() = onArtistClick(track.artist)
}
