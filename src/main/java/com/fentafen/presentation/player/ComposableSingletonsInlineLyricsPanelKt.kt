/*
 * Holds a single reusable lazy-list item lambda that renders only an empty 36dp-high Spacer,
 * adding fixed vertical space wherever the list places it.
 */
package com.fentafen.presentation.player

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the inline lyrics panel.
internal object ComposableSingletonsInlineLyricsPanelKt {
    internal val lyricsEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(36.dp))
    }
}
