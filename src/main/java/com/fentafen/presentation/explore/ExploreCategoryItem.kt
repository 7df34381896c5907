package com.fentafen.presentation.explore

import androidx.compose.ui.graphics.Color

/**
 * One browse tile of [ExploreCatalog]: a genre, or a mood when [isMood] is set. [query] is the
 * phrase its folder searches, [colors] the gradient of its tile.
 */
data class ExploreCategoryItem(
    val title: String,
    val emoji: String,
    val query: String,
    val colors: List<Color>,
    val isMood: Boolean = false,
)
