/*
 * Keeps four icon lambdas as properties of one object, so callers pass the same instances into
 * slots that take a composable with no receiver. Each draws a Material default icon tinted
 * HunterTextPrimary, and they differ only in glyph, description and size: 24dp for close, 22dp for
 * options and 33dp for both skip icons.
 */
package com.fentafen.presentation.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fentafen.theme.HunterTextPrimary

// Shared composable lambdas used by the now playing content.
internal object ComposableSingletonsNowPlayingContentKt {
    /**
     * Uses a downward arrow glyph with the description Close, so screen readers announce the
     * action rather than the arrow's shape.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = "Close",
            modifier = Modifier.size(24.dp),
            tint = HunterTextPrimary,
        )

    }
    internal val optionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Tune,
            contentDescription = "Player options",
            modifier = Modifier.size(22.dp),
            tint = HunterTextPrimary,
        )

    }
    /**
     * At 33dp these are larger than the mini player bar's 23dp skip icons, so the same glyphs
     * render bigger here.
     */
    internal val previousIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.SkipPrevious,
            contentDescription = "Previous",
            modifier = Modifier.size(33.dp),
            tint = HunterTextPrimary
        )

    }
    internal val nextIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.SkipNext,
            contentDescription = "Next",
            modifier = Modifier.size(33.dp),
            tint = HunterTextPrimary
        )

    }
}
