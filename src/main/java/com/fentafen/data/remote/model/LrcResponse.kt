package com.fentafen.data.remote.model

/**
 * One LRCLIB lyrics record; [duration] is in seconds, and either lyrics field may be missing.
 */
data class LrcResponse(
    val id: Long = 0L,
    val trackName: String? = null,
    val artistName: String? = null,
    val albumName: String? = null,
    val duration: Double? = null,
    val instrumental: Boolean = false,
    val plainLyrics: String? = null,
    val syncedLyrics: String? = null,
)
