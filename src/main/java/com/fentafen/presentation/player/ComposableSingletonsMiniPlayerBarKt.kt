package com.fentafen.presentation.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fentafen.theme.HunterTextPrimary

// Shared composable lambdas used by the mini player bar.
internal object ComposableSingletonsMiniPlayerBarKt {
    /**
     * Previous icon at 23dp with the icon's default tint, unlike the Next icon beside it, which
     * sets HunterTextPrimary.
     */
    internal val previousIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.SkipPrevious,
            contentDescription = "Previous",
            modifier = Modifier.size(23.dp),
        )

    }
    /**
     * Next icon at 23dp, the same size as the Previous icon, so the two skip buttons stay visually
     * matched.
     */
    internal val nextIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.SkipNext,
            contentDescription = "Next",
            modifier = Modifier.size(23.dp),
            tint = HunterTextPrimary
        )

    }
}
