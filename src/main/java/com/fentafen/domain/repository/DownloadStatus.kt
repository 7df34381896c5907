package com.fentafen.domain.repository

/** The states a track download reports while it runs. */
sealed class DownloadStatus {
    /** [progress] runs from 0 to 1; it stays 0 while [totalBytes] is unknown (0). */
    data class Progress(val progress: Float, val downloadedBytes: Long, val totalBytes: Long) : DownloadStatus()

    /** The encrypted copy is stored at [localPath], sealed with [iv]. */
    data class Success(val localPath: String, val iv: String) : DownloadStatus()

    /**
     * The failure travels as a state value beside Progress and Success instead of being thrown.
     */
    data class Error(val exception: Throwable) : DownloadStatus()
}
