/*
 * Wraps artist details with a success flag; data is null by default, so callers must null-check
 * it.
 */
package com.fentafen.data.remote

data class EchoSaavnArtistResponse(
    val success: Boolean = false,
    val data: EchoSaavnArtistDetail? = null
)
