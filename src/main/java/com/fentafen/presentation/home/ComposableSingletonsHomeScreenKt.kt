/*
 * Holds fixed pieces of home-screen UI as composable lambdas, each created once and kept in a
 * singleton object, so every call site that passes one hands over the same lambda instance. None
 * of the lambdas captures anything; they read only constants and theme values. The receiver type
 * tells where each one fits: LazyItemScope lambdas are list item content, RowScope lambdas are
 * button content, and plain lambdas fill icon or placeholder slots. @JvmField exposes each one as
 * a plain field with no getter.
 */
package com.fentafen.presentation.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentafen.presentation.common.PageEndingBorder
import com.fentafen.theme.HunterCard
import com.fentafen.theme.HunterTextSecondary
import com.fentafen.theme.shimmerPlaceholder

internal object ComposableSingletonsHomeScreenKt {

    @JvmField
    // ── Shimmering placeholder row shown while loading
    val shimmerPlaceholderItem: @Composable LazyItemScope.(Int) -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp)
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(HunterCard)
                .shimmerPlaceholder(true)
        )
    }

    @JvmField
    // ── Bottom spacer item (110.dp)
    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(110.dp))
    }

    @JvmField
    // ── Retry button label
    val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }

    @JvmField
    // ── Finding strip list item
    val findingStripItem: @Composable LazyItemScope.() -> Unit = {
        FindingStrip()
    }

    @JvmField
    // ── Empty state item when no songs match the mood
    val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            // The text is a literal string rather than a resource, centred inside 32dp of padding
            // on every side.
            Text("No songs found for this mood.", color = HunterTextSecondary, fontSize = 13.sp)
        }
    }

    @JvmField
    // ── Search field placeholder text
    val searchPlaceholderText: @Composable () -> Unit = {
        Text("Search songs, artists, albums...", color = HunterTextSecondary, fontSize = 14.sp)
    }

    @JvmField
    // ── "Show All" button label
    val showAllLabel: @Composable RowScope.() -> Unit = {
        Text("Show All", fontSize = 12.sp, color = Color(0xFF38BDF8), fontWeight = FontWeight.SemiBold)
    }

    @JvmField
    // ── Page ending border item
    val pageEndingBorderItem: @Composable LazyItemScope.() -> Unit = {
        PageEndingBorder()
    }

    @JvmField
    // ── Close button icon
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Close", tint = Color.White)
    }

    @JvmField
    // ── Back arrow icon
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White)
    }

    @JvmField
    // ── Clear button icon
    val clearIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Clear, "Clear", tint = HunterTextSecondary)
    }

    @JvmField
    // ── Remove button icon (X icon)
    val removeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close, "Remove",
            tint = HunterTextSecondary, modifier = Modifier.size(14.dp)
        )
    }

    @JvmField
    // ── Search button icon
    val searchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search, "Search",
            tint = Color.White.copy(alpha = 0.9f), modifier = Modifier.size(23.dp)
        )
    }

    @JvmField
    // ── Audio output button icon
    val audioOutputIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Cast, "Audio output",
            tint = Color.White.copy(alpha = 0.85f), modifier = Modifier.size(21.dp)
        )
    }

    @JvmField
    // ── "See all" label
    val seeAllLabel: @Composable RowScope.() -> Unit = {
        Text("See all", color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

    @JvmField
    // ── Smaller accent-coloured "See all" label
    val seeAllLabelSmall: @Composable RowScope.() -> Unit = {
        Text("See all", color = Color(0xFF38BDF8), fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
    }

}
