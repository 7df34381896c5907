package com.fentafen.domain.model

/**
 * A playable song: catalog metadata, where it streams from and, once downloaded, its encrypted
 * local copy.
 */
data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val album: String = "",
    val albumArtUrl: String? = null,
    val durationMs: Long = 0L,
    val streamingUrl: String? = null,
    val localFilePath: String? = null,
    val isDownloaded: Boolean = false,
    val encryptionIv: String? = null,
    val isLiked: Boolean = false,
    val streamUrlExpiresAt: Long? = null,
)
