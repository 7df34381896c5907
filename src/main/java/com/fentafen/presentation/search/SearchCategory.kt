/*
 * Search filter categories with their display labels; SONGS is shown as Tracks.
 */
package com.fentafen.presentation.search

enum class SearchCategory(val label: String) {
    ALL("All"), SONGS("Tracks"), ARTISTS("Artists"), ALBUMS("Albums"), PLAYLISTS("Playlists")
}
