/*
 * One artist search result with id, name, image list and a role that is null by default.
 */
package com.fentafen.data.remote

data class EchoSaavnArtistSearchItem(
    val id: String = "",
    val name: String = "",
    val role: String? = null,
    val image: List<EchoSaavnQualityUrl> = emptyList()
)
