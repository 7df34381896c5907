package com.fentafen.domain.repository

/** Live state of one running download; [totalBytes] is 0 while the length is unknown. */
data class DownloadProgress(
    val trackId: String,
    val progress: Float,
    val downloadedBytes: Long,
    val totalBytes: Long,
)
