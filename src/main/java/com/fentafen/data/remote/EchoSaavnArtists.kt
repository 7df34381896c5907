/*
 * Groups artist items into primary, featured and all lists, each empty by default.
 */
package com.fentafen.data.remote

data class EchoSaavnArtists(
    val primary: List<EchoSaavnArtistItem> = emptyList(),
    val featured: List<EchoSaavnArtistItem> = emptyList(),
    val all: List<EchoSaavnArtistItem> = emptyList()
)
