/*
 * Holds an artwork URL, an optional track id and an immediate flag.
 */
package com.fentafen.core.image

data class PendingArtwork(
    val url: String,
    val trackId: String?,
    val immediate: Boolean,
)
