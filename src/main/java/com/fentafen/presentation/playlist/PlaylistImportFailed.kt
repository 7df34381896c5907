/*
 * Ends a failed import: clears the busy flag, stores an error status and shows a short toast.
 */
package com.fentafen.presentation.playlist

import androidx.compose.runtime.MutableState

internal fun onPlaylistImportFailed(
    e: Exception,
    context: android.content.Context,
    isImporting: MutableState<Boolean>,
    importStatus: MutableState<String>,
) {
    isImporting.value = false
    // A null localizedMessage is printed as the word null by the template.
    importStatus.value = "Failed to import: ${e.localizedMessage}"
    android.widget.Toast.makeText(
        context,
        "Could not import: ${e.localizedMessage}",
        android.widget.Toast.LENGTH_SHORT,
    ).show()
}
