/*
 * Holds the announcement overlay's close icon as one lambda, created once inside an object.
 */
package com.fentafen.presentation.announcement

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fentafen.theme.HunterTextSecondary

internal object ComposableSingletonsAnnouncementOverlayKt {

    /**
     * Draws an 18dp Close icon in the secondary text colour, with a content description for
     * accessibility.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close announcement",
            modifier = Modifier.size(18.dp),
            tint = HunterTextSecondary
        )
    }
}
