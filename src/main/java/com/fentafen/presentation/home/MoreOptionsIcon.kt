/*
 * Draws a 20dp vertical-dots options icon in the secondary text color, with an accessibility label
 * naming the track so screen readers can tell rows apart.
 */
package com.fentafen.presentation.home

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fentafen.domain.model.Track
import com.fentafen.theme.HunterTextSecondary

internal class MoreOptionsIcon(
    private val track: Track
) {
    @Composable
    operator fun invoke() {
        // The label embeds the title, so a track titled Intro reads as "Options for Intro".
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "Options for ${track.title}",
            modifier = Modifier.size(20.dp),
            tint = HunterTextSecondary
        )
    }
}
