package com.fentafen.data.repository

import com.fentafen.data.remote.EchoSaavnService
import com.fentafen.domain.repository.AudioSourceType
import com.fentafen.domain.repository.ResolvedAudioSource

/**
 * Resolves a streaming source URL from JioSaavn. Searches Saavn with the given
 * query, picks the best match for the cleaned title and artist, and chooses a
 * download URL according to the requested quality.
 */
suspend fun MusicRepositoryImpl.resolveSaavnStreamingSource(
    searchQuery: String,
    cleanTitle: String,
    cleanArtist: String,
    requestedQuality: String
): ResolvedAudioSource? {
    val songs = EchoSaavnService.searchSongs(searchQuery, okHttpClient)
    // No acceptable match ends resolution with null before any URL is chosen.
    val saavnSong = MusicRepositoryImpl.pickBestSaavnMatch(cleanTitle, cleanArtist, songs) ?: return null

    // Blank URLs are removed first so no fallback can return an empty URL.
    val urls = saavnSong.downloadUrl.filter { it.url.isNotBlank() }

    // Each branch falls back in order; lastOrNull picks the final non-blank entry when no listed
    // quality matches, so an unknown quality string behaves like the default.
    val url = when (requestedQuality) {
        "high" -> urls.firstOrNull { it.quality == "320kbps" }?.url
            ?: urls.firstOrNull { it.quality == "160kbps" }?.url
            ?: urls.lastOrNull()?.url
        "saver" -> urls.firstOrNull { it.quality == "96kbps" }?.url
            ?: urls.firstOrNull { it.quality == "160kbps" }?.url
            ?: urls.firstOrNull { it.quality == "320kbps" }?.url
            ?: urls.lastOrNull()?.url
        else -> urls.firstOrNull { it.quality == "160kbps" }?.url
            ?: urls.firstOrNull { it.quality == "320kbps" }?.url
            ?: urls.lastOrNull()?.url
    }

    // Null when the match has no usable URL at all.
    return url?.let { ResolvedAudioSource(AudioSourceType.JIOSAAVN, saavnSong.id, it) }
}
