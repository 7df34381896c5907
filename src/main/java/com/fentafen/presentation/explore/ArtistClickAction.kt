/*
 * Captures an artist so a no-argument click callback forwards that artist's name.
 */
package com.fentafen.presentation.explore

import com.fentafen.data.remote.AudiusArtist

internal class ArtistClickAction(
    private val onArtistClick: (String) -> Unit,
    private val artist: AudiusArtist
) : () -> Unit {
    override fun invoke() {
        onArtistClick(artist.name)
    }
}
