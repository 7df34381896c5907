package com.fentafen.data.local.db

/**
 * A library track: liked, downloading or stored offline. onlineUrl is the stream it was fetched
 * from, localFilePath and encryptionIv describe the offline file, and timestamp (epoch
 * milliseconds) orders the library newest first.
 */
data class TrackEntity(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val albumArtUrl: String?,
    val durationMs: Long,
    val onlineUrl: String?,
    val localFilePath: String?,
    val encryptionIv: String?,
    val downloadState: DownloadState,
    val isLiked: Boolean,
    val timestamp: Long = System.currentTimeMillis()
)
