package com.fentafen.data.remote

/** Represents a podcast show/creator metadata entry */
data class PodcastShow(
    val id: String,
    val title: String,
    val author: String,
    val artworkUrl: String?,
    val feedUrl: String?,
    val genre: String?,
    val trackCount: Int,
    val releaseDate: String?
)
