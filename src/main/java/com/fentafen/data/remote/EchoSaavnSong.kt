package com.fentafen.data.remote

/**
 * A song as the EchoSaavn API answers it. duration is in seconds and may be missing; image and
 * downloadUrl list one URL per quality.
 */
data class EchoSaavnSong(
    val id: String = "",
    val name: String = "",
    val duration: Int? = null,
    val artists: EchoSaavnArtists = EchoSaavnArtists(),
    val image: List<EchoSaavnQualityUrl> = emptyList(),
    val downloadUrl: List<EchoSaavnQualityUrl> = emptyList()
)
