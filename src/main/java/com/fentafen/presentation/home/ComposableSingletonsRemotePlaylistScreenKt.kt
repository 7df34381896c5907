/*
 * Supplies the fixed composable pieces of the remote playlist screen as lambdas created once in a
 * singleton object: a back icon, the contents of the Play All and Shuffle buttons, and a retry
 * label. They capture nothing, so every use shares one instance.
 */
package com.fentafen.presentation.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fentafen.theme.HunterTextPrimary

internal object ComposableSingletonsRemotePlaylistScreenKt {

    @JvmField
    // ── Back navigation icon
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back to collections", tint = HunterTextPrimary)
    }

    @JvmField
    // ── Play All button content
    val playAllButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("Play All")
    }

    @JvmField
    // ── Shuffle button content
    val shuffleButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Shuffle, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("Shuffle")
    }

    @JvmField
    // ── Retry button label
    val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }

}
