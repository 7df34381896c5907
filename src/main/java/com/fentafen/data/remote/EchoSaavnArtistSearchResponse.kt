/*
 * Wraps artist search data with a success flag; data is null by default.
 */
package com.fentafen.data.remote

data class EchoSaavnArtistSearchResponse(
    val success: Boolean = false,
    val data: EchoSaavnArtistSearchData? = null
)
