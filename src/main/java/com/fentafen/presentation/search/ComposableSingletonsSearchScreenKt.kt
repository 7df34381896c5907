/*
 * Holds ready-made composable lambdas for the search screen's fixed text, icons, headers and
 * spacers. None of them reads outside state, so each is built once, when the object is first used,
 * and the same instance is handed to every caller. Lambdas with a LazyItemScope receiver can be
 * passed as item content in a lazy list; the others fill plain composable slots such as icons or
 * placeholders.
 */
package com.fentafen.presentation.search

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentafen.presentation.common.PageEndingBorder
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary

// Shared, capture-free composable lambdas used by the search screen.
object ComposableSingletonsSearchScreenKt {
    /**
     * Each lambda is built once and reused, so the composer can skip recomposing it.
     */
    internal val searchPlaceholderText: @Composable () -> Unit = {
        Text(text = "Search songs, artists, playlists...", color = HunterTextSecondary, fontSize = 13.sp)
    }

    /**
     * Clear and remove both draw the Close icon; only size, tint and content description set them
     * apart.
     */
    internal val clearIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = "Clear", modifier = Modifier.size(17.dp), tint = Color.White.copy(alpha = 0.65f))
    }

    /**
     * Drawn at 85% white opacity, brighter than the clear icon's 65%.
     */
    internal val voiceSearchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Mic, contentDescription = "Voice Search", modifier = Modifier.size(19.dp), tint = Color.White.copy(alpha = 0.85f))
    }

    /**
     * The LazyItemScope receiver lets this lambda be passed as item content in a lazy list; the
     * 16dp horizontal padding matches the play-now header.
     */
    internal val recentlyPlayedHeader: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Recently Played", modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }

    internal val removeIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = "Remove", modifier = Modifier.size(14.dp), tint = HunterTextSecondary)
    }

    /**
     * An 18dp gap, slightly taller than the 16dp results gap.
     */
    internal val recentlyPlayedGap: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(18.dp))
    }

    /**
     * Uses 6dp vertical padding, 2dp less than the recently played header.
     */
    internal val playNowHeader: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Play Now", modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }

    internal val resultsGap: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }

    /**
     * Wraps PageEndingBorder so it can be added as an item of a lazy list.
     */
    internal val pageEndingBorderItem: @Composable LazyItemScope.() -> Unit = {
        PageEndingBorder()
    }

    /**
     * At 34dp this is the largest icon here, and it uses the primary text colour rather than
     * white.
     */
    internal val playIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.PlayCircle, contentDescription = "Play", modifier = Modifier.size(34.dp), tint = HunterTextPrimary)
    }
}
