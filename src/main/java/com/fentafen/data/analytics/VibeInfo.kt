/*
 * Plain immutable value of title, subtitle and icon strings alongside a search query string.
 */
package com.fentafen.data.analytics

data class VibeInfo(
    val title: String,
    val subtitle: String,
    val icon: String,
    val searchQuery: String
)
