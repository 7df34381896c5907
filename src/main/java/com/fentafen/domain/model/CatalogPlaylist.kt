package com.fentafen.domain.model

/**
 * A playlist card found in a catalog browse response.
 */
data class CatalogPlaylist(
    val id: String,
    val title: String,
    val subtitle: String,
    val thumbnailUrl: String?,
    val trackCount: Int?,
)
