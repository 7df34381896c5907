/*
 * Immutable theme record pairing an id, a name, a tag and an icon string with two Compose colors.
 */
package com.fentafen.presentation.home

import androidx.compose.ui.graphics.Color

data class HomeTheme(
    val id: String,
    val name: String,
    val vibeTag: String,
    val primaryAccent: Color,
    val secondaryAccent: Color,
    val icon: String,
)
