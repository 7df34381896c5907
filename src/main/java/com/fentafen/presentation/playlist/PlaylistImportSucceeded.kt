package com.fentafen.presentation.playlist

import androidx.compose.runtime.MutableState
import com.fentafen.domain.model.Track
import kotlin.jvm.internal.Ref

internal fun onPlaylistImportSucceeded(
    context: android.content.Context,
    resolvedTracks: List<Track>,
    finalName: Ref.ObjectRef<String>,
    onPlaylistImported: (Long, String) -> Unit,
    newPlaylistId: Long,
    onDismiss: () -> Unit,
    isImporting: MutableState<Boolean>,
) {
    // finalName is read through its Ref here, so the toast and callback get the value it holds at
    // this call.
    isImporting.value = false
    android.widget.Toast.makeText(
        context,
        "Imported ${resolvedTracks.size} tracks into '${finalName.element}'!",
        android.widget.Toast.LENGTH_LONG,
    ).show()

    // The caller receives the new playlist id and name before onDismiss runs.
    onPlaylistImported(newPlaylistId, finalName.element)
    onDismiss()
}
