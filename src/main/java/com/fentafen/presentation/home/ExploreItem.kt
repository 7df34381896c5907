package com.fentafen.presentation.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Internal, so visible only inside this module.
 */
internal data class ExploreItem(
    val title: String,
    val icon: ImageVector,
    val accentColor: Color,
)
