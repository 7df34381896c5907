/*
 * Fills a dropdown menu's column with four actions for one track: add to queue, play next, share,
 * and remove from the current playlist. Each item only forwards its click to a handler, passing
 * what that handler needs: context for the queue actions; scope and deps for sharing; and scope,
 * localLibrary and playlistId for removal. Every handler also receives menuExpanded, so the caller
 * keeps owning the menu's open state. The composable holds no state of its own.
 */
package com.fentafen.presentation.playlist

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddToQueue
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.PlaylistRemove
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.fentafen.AppDependencies
import com.fentafen.data.repository.LocalLibraryManager
import com.fentafen.domain.model.Track
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.DropdownMenuContent(
    track: Track,
    context: Context,
    scope: CoroutineScope,
    deps: AppDependencies,
    localLibrary: LocalLibraryManager,
    playlistId: Long,
    menuExpanded: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text("Aggiungi alla coda") },
        onClick = { addToQueue(track, context, menuExpanded) },
        leadingIcon = { Icon(Icons.Default.AddToQueue, contentDescription = "Aggiungi alla coda") },
    )
    DropdownMenuItem(
        text = { Text("Riproduci subito dopo") },
        onClick = { playNext(track, context, menuExpanded) },
        leadingIcon = { Icon(Icons.Default.PlaylistPlay, contentDescription = "Riproduci subito dopo") },
    )
    // This item's label and icon are built by TrackMenuText and TrackMenuIcon from the track, not
    // from fixed text.
    DropdownMenuItem(
        text = { TrackMenuText(track) },
        onClick = { share(track, scope, context, deps, menuExpanded) },
        leadingIcon = { TrackMenuIcon(track) },
    )
    // The divider, white at 8% opacity, sets the removal item apart from the three items above it.
    HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
    DropdownMenuItem(
        text = { Text("Rimuovi dalla playlist") },
        onClick = { removeFromPlaylist(scope, localLibrary, playlistId, track, context, menuExpanded) },
        leadingIcon = { Icon(Icons.Default.PlaylistRemove, contentDescription = "Rimuovi dalla playlist") },
    )
}
