/*
 * Holds one composable lambda that draws a 20 dp Close icon with an accessibility description.
 * Because it is a val in an object, every caller shares the same lambda instance.
 */
package com.fentafen.presentation.common

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsMusicActionSheetKt {
    // Close icon used by the action sheet's dismiss button
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close options",
            modifier = Modifier.size(20.dp)
        )
    }
}
