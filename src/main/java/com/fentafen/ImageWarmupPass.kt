/*
 * Preloads artwork for the home, explore and featured playlists, then for playlist and library
 * tracks, only while online and with no onboarding overlay showing.
 */
package com.fentafen

import androidx.compose.runtime.State

import com.fentafen.core.image.ImagePreloadManager
import com.fentafen.domain.model.Track
import com.fentafen.presentation.home.HomeState
import com.fentafen.presentation.home.RemotePlaylistState
import com.fentafen.presentation.library.LibraryState

internal fun MainActivity.imageWarmupPass(
    showOnboardingOverlay: Boolean,
    homeArtwork: List<Track>,
    exploreArtwork: List<Track>,
    isOnline: State<Boolean>,
    homeContent: State<HomeState>,
    remotePlaylistContent: State<RemotePlaylistState>,
    libraryContent: State<LibraryState>,
) {
    if (!isOnline.value || showOnboardingOverlay) return
    // Featured playlists without a thumbnail URL are dropped.
    val featuredArtwork = homeContent.value.featuredPlaylists.mapNotNull { it.thumbnailUrl }
    ImagePreloadManager.warmHomeAndExplore(this, homeArtwork, exploreArtwork, featuredArtwork)
    // The caps bound the second pass to at most 60 remote playlist tracks plus 18 liked and 18
    // downloaded, so 96 tracks in total.
    val playlistArtwork = buildList {
        addAll(remotePlaylistContent.value.tracks.take(60))
        addAll(libraryContent.value.likedTracks.take(18))
        addAll(libraryContent.value.downloadedTracks.take(18))
    }
    ImagePreloadManager.warmHomeAndExplore(this, playlistArtwork, emptyList())
}
