package com.fentafen.presentation.playlist

/** The kinds of input a playlist import can start from. */
sealed interface PlaylistImportInput {
    /** A playlist identified by its playlist id. */
    data class Video(val playlistId: String) : PlaylistImportInput

    /** An album or playlist identified by its collection id. */
    data class Music(val collectionId: String, val isAlbum: Boolean) : PlaylistImportInput

    /** A list of free-text song queries. */
    data class SongList(val queries: List<String>) : PlaylistImportInput
}
