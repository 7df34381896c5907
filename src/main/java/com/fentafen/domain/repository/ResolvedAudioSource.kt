package com.fentafen.domain.repository

/**
 * A verified stream for a track: the provider it came from, that provider's id for the song
 * (a YouTube video id or a JioSaavn song id) and the playable URL.
 */
data class ResolvedAudioSource(
    val sourceType: AudioSourceType,
    val sourceId: String,
    val streamUrl: String,
)
