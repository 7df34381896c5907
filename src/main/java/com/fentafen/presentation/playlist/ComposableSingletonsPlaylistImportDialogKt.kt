/*
 * Holds fixed composable lambdas for the playlist import dialog: a cancel button label, a close
 * icon, a paste icon and the placeholder for a custom name field. Each is a val on an object, so
 * every caller gets the same lambda instance. None takes arguments or reads state, so they can be
 * used in any order. All four draw in HunterTextSecondary.
 */
package com.fentafen.presentation.playlist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.theme.HunterTextSecondary

/** Shared composable lambdas used by the playlist import dialog. */
internal object ComposableSingletonsPlaylistImportDialogKt {
    /**
     * The RowScope receiver means this fits only Row-based slots such as a button's content. Its
     * explicit 13.sp size sets it apart from the playlist views' cancel labels, which use the
     * default size.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
            color = HunterTextSecondary,
            fontSize = 13.sp
        )
    }

    /**
     * The "Close" description gives the icon-only control an accessibility label.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            modifier = Modifier.size(16.dp),
            tint = HunterTextSecondary
        )
    }

    /**
     * The icon is 18.dp, slightly larger than the close icon, and shares HunterTextSecondary so both
     * read as secondary controls.
     */
    internal val pasteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentPaste,
            contentDescription = "Paste",
            modifier = Modifier.size(18.dp),
            tint = HunterTextSecondary
        )
    }

    /**
     * The 12.sp text is smaller than the cancel label's 13.sp.
     */
    internal val customNamePlaceholder: @Composable () -> Unit = {
        Text(
            text = "Custom playlist name (optional)...",
            color = HunterTextSecondary,
            fontSize = 12.sp
        )
    }
}
