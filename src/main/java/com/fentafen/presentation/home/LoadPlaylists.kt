/*
 * Refreshes the featured playlists, starting from those held in the previous home state.
 */
package com.fentafen.presentation.home

suspend fun loadPlaylists(
    model: HomeViewModel,
    previous: HomeState,
): List<HomePlaylistItem> = model.refreshFeaturedPlaylists(previous.featuredPlaylists)
