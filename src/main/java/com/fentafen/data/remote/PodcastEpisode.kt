/*
 * Carries one podcast episode's metadata, with duration in milliseconds and nullable audio,
 * artwork, date and description.
 */
package com.fentafen.data.remote

data class PodcastEpisode(
    val id: String,
    val title: String,
    val podcastTitle: String,
    val audioUrl: String?,
    val artworkUrl: String?,
    val durationMs: Long,
    val releaseDate: String?,
    val description: String?,
)
