/*
 * Immutable playlist summary with a nullable thumbnail URL and a stored track count.
 */
package com.fentafen.presentation.home

data class HomePlaylistItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val thumbnailUrl: String?,
    val trackCount: Int,
)
