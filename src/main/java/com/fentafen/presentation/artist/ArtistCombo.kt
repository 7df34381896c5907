/*
 * Groups artist names under one key and label; the track count defaults to zero.
 */
package com.fentafen.presentation.artist

data class ArtistCombo(
    val key: String,
    val label: String,
    val names: List<String>,
    val trackCount: Int = 0,
)
