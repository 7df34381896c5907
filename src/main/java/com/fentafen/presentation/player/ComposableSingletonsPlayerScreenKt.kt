/*
 * Collects reusable composable lambdas for the player screen: 30dp skip icons, short labels, an
 * empty-queue message and a sleep timer title. The lambdas with a RowScope receiver fit row-based
 * content slots, the LazyItemScope prompt fits a lazy list item, and the lambdas with no receiver
 * fit any plain composable slot.
 */
package com.fentafen.presentation.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary

// Shared composable lambdas used by the player screen.
internal object ComposableSingletonsPlayerScreenKt {
    /**
     * Tint uses HunterTextPrimary at 0.92 alpha, so the skip icons sit slightly dimmer than full
     * primary text.
     */
    internal val previousIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.SkipPrevious,
            contentDescription = "Previous",
            modifier = Modifier.size(30.dp),
            tint = HunterTextPrimary.copy(alpha = 0.92f),
        )

    }
    /**
     * Matches previousIcon in size and tint so the pair stays balanced; changing one without the
     * other would make them mismatch.
     */
    internal val nextIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.SkipNext,
            contentDescription = "Next",
            modifier = Modifier.size(30.dp),
            tint = HunterTextPrimary.copy(alpha = 0.92f),
        )

    }
    /**
     * 11sp matches the Reset label, so both small action labels share one text size.
     */
    internal val clearUpcomingLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Clear upcoming", fontSize = 11.sp)

    }
    internal val emptyQueuePrompt: @Composable LazyItemScope.() -> Unit = {
        Text("Choose a song to start your queue.", modifier = Modifier.padding(16.dp), color = HunterTextSecondary)

    }
    internal val resetLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Reset", fontSize = 11.sp)

    }
    /**
     * The icon's contentDescription is null because the text beside it already names the action,
     * and the 8dp Spacer separates icon and text within the row.
     */
    internal val equalizerButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Equalizer, contentDescription = null, modifier = Modifier.size(18.dp))

        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "Equalizer & bass", fontSize = 13.sp)

    }
    internal val sleepTimerTitle: @Composable () -> Unit = {
        Text("Sleep timer", color = HunterTextPrimary, fontSize = 19.sp)

    }
    /**
     * No font size is set, so Cancel takes the inherited text style size, unlike the 11sp labels
     * above.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")

    }
}
