package com.fentafen.data.local.db

/**
 * A user playlist; id 0 means not stored yet, and createdAt defaults to creation time in epoch
 * milliseconds.
 */
data class PlaylistEntity(
    val id: Long = 0,
    val name: String,
    val createdAt: Long = System.currentTimeMillis()
)
