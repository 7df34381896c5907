/*
 * Provides the fixed composable pieces of the see-all category view as lambdas created once in a
 * singleton object: top bar and options icons, the contents of the Play All and Shuffle buttons, a
 * loading row, and several retry labels. None captures state, so each use shares one instance.
 * Retry labels with identical text are kept as separate fields, one for each place they appear.
 */
package com.fentafen.presentation.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentafen.theme.HunterCard
import com.fentafen.theme.HunterTextSecondary

internal object ComposableSingletonsSeeAllCategoryViewKt {

    @JvmField
    // ── TopBar: back button
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White)
    }

    @JvmField
    // ── Retry button label
    val errorRetryText: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }

    @JvmField
    // ── Retry button label
    val playlistRetryText: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }

    @JvmField
    // ── Primary action button content (Play All)
    val playAllButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, null, tint = Color.Black, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Play All", fontSize = 13.5.sp, fontWeight = FontWeight.Bold, color = Color.Black)
    }

    @JvmField
    // ── Secondary action button content (Shuffle)
    val shuffleButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Shuffle, null, tint = Color.White, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Shuffle", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
    }

    @JvmField
    // ── Loading placeholder row
    val categoryPlaceholderItem: @Composable LazyItemScope.(Int) -> Unit = {
        // Static placeholder row
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(HunterCard)
        )
    }

    @JvmField
    val footerRetryText: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }

    @JvmField
    // ── Options menu icon
    val moreOptionsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, "Options", tint = HunterTextSecondary, modifier = Modifier.size(18.dp))
    }

    @JvmField
    // ── Reload / retry button label for loading more items
    val reloadRetryText: @Composable RowScope.() -> Unit = {
        Text("Reload / retry for more")
    }

}
