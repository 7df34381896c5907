/*
 * Holds fixed composable lambdas for the history screen: navigation and menu icons, the
 * clear-history menu entry, the filter placeholder, and the confirm dialog's title, body and
 * button labels. Each lambda is built once when the object is initialised and then shared, so
 * every recomposition passes the same instance into a slot. None takes parameters, so wording,
 * sizes and theme colours change only here. Everything tied to clearing history uses HunterError,
 * marking the destructive path.
 */
package com.fentafen.presentation.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.theme.HunterError
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary

internal object HistoryScreenComposableSingletons {
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", Modifier.size(19.dp), tint = HunterTextPrimary)
    }

    internal val optionsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, "Options", Modifier.size(20.dp), tint = HunterTextSecondary)
    }

    /**
     * A null content description gives the icon no accessibility label of its own.
     */
    internal val clearHistoryIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.DeleteSweep, null, Modifier.size(18.dp), tint = HunterError)
    }

    internal val clearHistoryMenuText: @Composable () -> Unit = {
        Text("Clear listening history", color = HunterError, fontSize = 13.sp)
    }

    internal val filterPlaceholder: @Composable () -> Unit = {
        Text("Filter by song or artist", color = HunterTextHint, fontSize = 13.sp)
    }

    /**
     * The RowScope receiver matches Material 3 button content slots.
     */
    internal val keepLabel: @Composable RowScope.() -> Unit = {
        Text("Keep", color = HunterTextPrimary)
    }

    internal val clearLabel: @Composable RowScope.() -> Unit = {
        Text("Clear", color = HunterError, fontWeight = FontWeight.Bold)
    }

    internal val clearDialogTitle: @Composable () -> Unit = {
        Text("Clear listening history?", color = HunterTextPrimary, fontWeight = FontWeight.Bold)
    }

    internal val clearDialogText: @Composable () -> Unit = {
        Text("This wipes the timeline on this device. Downloads, playlists and liked songs stay exactly where they are.", color = HunterTextSecondary, fontSize = 13.sp)
    }
}
