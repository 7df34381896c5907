/*
 * Bundles an action's title, icon and optional subtitle (null by default) with its onClick
 * callback.
 */
package com.fentafen.presentation.common

import androidx.compose.ui.graphics.vector.ImageVector

data class MusicAction(
    val title: String,
    val icon: ImageVector,
    val subtitle: String? = null,
    val onClick: () -> Unit
)
