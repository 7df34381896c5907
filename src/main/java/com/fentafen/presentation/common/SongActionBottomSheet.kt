/*
 * Builds the options sheet for one track and hands it to MusicActionSheet: three fixed quick
 * actions, plus a list of rows that depends on download and shortcut flags. Every row runs a
 * callback from the caller, and most callbacks default to empty lambdas, so a row the caller
 * doesn't wire up does nothing. Sharing is the only action handled here: it opens the system
 * chooser with text built from the track.
 */
package com.fentafen.presentation.common

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.fentafen.domain.model.Track

@Composable
fun SongActionBottomSheet(
    track: Track,
    isSpeedDial: Boolean = false,
    onDismiss: () -> Unit,
    onPlayNext: () -> Unit = {},
    onAddToQueue: () -> Unit = {},
    onAddToPlaylist: () -> Unit = {},
    onViewArtist: () -> Unit = {},
    onDownload: () -> Unit = {},
    showDownload: Boolean = !track.isDownloaded &&
        (track.streamingUrl == null || !track.streamingUrl.startsWith("content://")),
    onDeleteDownload: () -> Unit = {},
    showDeleteDownload: Boolean = track.isDownloaded,
    onRemoveFromSpeedDial: () -> Unit = {},
    onReplaceSpeedDial: () -> Unit = {}
) {
    val localContext = LocalContext.current
    // Keying remember on track and context rebuilds the share lambda only when either one changes,
    // so later recompositions reuse the same instance.
    val onShareSong: () -> Unit = remember(track, localContext) {
        {
            // An id prefixed "device_" counts as local, and a local track gets no link line in the
            // shared text.
            val isLocal = track.id.startsWith("device_")
            val shareText = "${track.title} — ${track.artist}\nListening on FentaFen" +
                if (isLocal) "" else "\nhttps://music-share.example/track/${Uri.encode(track.id)}"
            // If startActivity throws for any reason, a short toast is shown instead and the
            // exception goes no further.
            try {
                localContext.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, shareText),
                        "Share song"
                    )
                )
            } catch (_: Exception) {
                Toast.makeText(
                    localContext,
                    "Sharing is unavailable on this device",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
    MusicActionSheet(
        title = "Song options",
        track = track,
        onDismiss = onDismiss,
        quickActions = listOf(
            MusicAction("Play next", Icons.AutoMirrored.Filled.PlaylistPlay, onClick = onPlayNext),
            MusicAction("Queue", Icons.AutoMirrored.Filled.QueueMusic, onClick = onAddToQueue),
            MusicAction("Playlist", Icons.AutoMirrored.Filled.PlaylistAdd, onClick = onAddToPlaylist)
        ),
        actions = buildList {
            // Explore artist is always the first entry, and Share is always present after the
            // download rows.
            add(MusicAction("Explore artist", Icons.Default.Person, onClick = onViewArtist))
            if (showDownload) {
                add(
                    MusicAction(
                        "Download song",
                        Icons.Default.Download,
                        subtitle = "Keep an offline copy",
                        onClick = onDownload
                    )
                )
            }
            // With both defaults, this row and the download row exclude each other, because one
            // needs isDownloaded and the other needs it false. Callers that override the flags can
            // show both.
            if (showDeleteDownload) {
                add(
                    MusicAction(
                        "Delete download",
                        Icons.Default.DeleteOutline,
                        subtitle = "Free the space this song uses offline",
                        onClick = onDeleteDownload
                    )
                )
            }
            // Hands the track's title, artist and (for non-device tracks) a link to another app.
            add(MusicAction("Share song", Icons.Default.Share, onClick = onShareSong))
            // The two shortcut rows are added only for speed-dial entries, and always last, with
            // Replace before Remove.
            if (isSpeedDial) {
                add(
                    MusicAction(
                        "Replace shortcut",
                        Icons.Default.SwapHoriz,
                        onClick = onReplaceSpeedDial
                    )
                )
                add(MusicAction("Remove shortcut", Icons.Default.Close, onClick = onRemoveFromSpeedDial))
            }
        }
    )
}
