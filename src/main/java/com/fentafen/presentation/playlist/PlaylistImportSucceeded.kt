/*
 * Ends a successful import: clears the busy flag, shows a long toast with the resolved track
 * count, then invokes the import and dismiss callbacks.
 */
package com.fentafen.presentation.playlist

import androidx.compose.runtime.MutableState
import com.fentafen.domain.model.Track

internal fun onPlaylistImportSucceeded(
    context: android.content.Context,
    resolvedTracks: List<Track>,
    finalName: String,
    onPlaylistImported: (Long, String) -> Unit,
    newPlaylistId: Long,
    onDismiss: () -> Unit,
    isImporting: MutableState<Boolean>,
) {
    isImporting.value = false
    android.widget.Toast.makeText(
        context,
        "Imported ${resolvedTracks.size} tracks into '${finalName}'!",
        android.widget.Toast.LENGTH_LONG,
    ).show()

    // Reporting the new id and name comes before onDismiss, so the caller sees the playlist first.
    onPlaylistImported(newPlaylistId, finalName)
    onDismiss()
}
