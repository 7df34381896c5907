/*
 * Holds one artist's details (id, name, images, top songs, top albums and similar artists), with
 * every field empty by default.
 */
package com.fentafen.data.remote

data class EchoSaavnArtistDetail(
    val id: String = "",
    val name: String = "",
    val image: List<EchoSaavnQualityUrl> = emptyList(),
    val topSongs: List<EchoSaavnSong> = emptyList(),
    val topAlbums: List<EchoSaavnAlbum> = emptyList(),
    val similarArtists: List<EchoSaavnArtistItem> = emptyList()
)
