/*
 * Immutable playlist summary record, where artworkUrl and description may be null and every other
 * field is required.
 */
package com.fentafen.data.remote

data class AudiusPlaylist(
    val id: String,
    val title: String,
    val author: String,
    val artworkUrl: String?,
    val trackCount: Int,
    val description: String?
)
