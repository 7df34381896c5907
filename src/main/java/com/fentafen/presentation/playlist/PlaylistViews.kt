/*
 * Builds the playlist detail screen, the add-to-playlist sheet and the plain functions that the
 * playlist track menu calls. The detail screen collects the playlist's tracks and the offline
 * track ids into remembered state. It merges them into `items` with a download flag and, while
 * offline, narrows that to `playableTracks`. Play, Shuffle and row taps all hand that list to
 * onTrackListClick. Renames, deletes, removals and new playlists go through LocalLibraryManager on
 * a coroutine scope, and the screen reads its name and tracks back from the library's flows. Each
 * menu function first clears the shared menuExpanded state, which closes the menu, and then acts.
 */
package com.fentafen.presentation.playlist

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.AppDependencies
import com.fentafen.FentaFenApplication
import com.fentafen.data.local.db.PlaylistEntity
import com.fentafen.data.repository.LocalLibraryManager
import com.fentafen.domain.model.Track
import com.fentafen.presentation.common.TrackArtwork
import com.fentafen.theme.HunterBackground
import com.fentafen.theme.HunterSurface
import com.fentafen.theme.HunterSurfaceVariant
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One playlist: its cover and name (tap the name to rename), Play and Shuffle, download all, add
 * songs, delete, and its songs with their download state and menu. Offline, only the downloaded
 * songs play.
 */
@Composable
fun PlaylistDetailScreen(
    playlistId: Long,
    playlistName: String,
    deps: AppDependencies,
    onBack: () -> Unit,
    onTrackListClick: (List<Track>, Int) -> Unit,
    onAddSongs: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val localLibrary = deps.localLibraryManager
    // Keyed on playlistId, so opening another playlist starts from an empty list instead of
    // showing the previous playlist's songs until the new flow emits.
    val tracks = remember(playlistId) { mutableStateOf<List<Track>>(emptyList()) }
    // Not keyed on anything, so the offline set survives a change of playlist; only the collection
    // below refills it.
    val offlineIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Restarting on playlistId cancels the old collection and starts one for the new id. The
    // collector is given the tracks state, which `items` depends on.
    LaunchedEffect(playlistId) { localLibrary.playlistTracks(playlistId).collect(PlaylistDetailTracksCollector(tracks)) }
    LaunchedEffect(deps) { deps.musicRepository.getOfflineTracks().collect(PlaylistDetailOfflineIdsCollector(offlineIds)) }
    // Kept as a State rather than unwrapped, because it is passed whole to each PlaylistDetailItem
    // and each row reads the download progress itself.
    val downloadEntries = deps.downloadQueue.entries.collectAsState()
    val isOnline by deps.connectivityMonitor.isOnline().collectAsState()
    val playlists by localLibrary.playlists.collectAsState(initial = emptyList())
    // The stored name, so a rename shows at once; the name it was opened with until it loads.
    val name = playlists.firstOrNull { it.id == playlistId }?.name ?: playlistName
    // A track counts as downloaded if its own flag says so or its id is in the offline set. For
    // example, a track whose flag is false but whose id is in offlineIds becomes true. The list is
    // rebuilt only when either state changes.
    val items = remember(tracks.value, offlineIds.value) {
        tracks.value.map { it.copy(isDownloaded = it.isDownloaded || it.id in offlineIds.value) }
    }
    // While offline only downloaded songs can be queued. For example, 10 items with 3 downloaded
    // give 3 playable tracks offline and all 10 online.
    val playableTracks = remember(items, isOnline) { if (isOnline) items else items.filter { it.isDownloaded } }
    // Held outside the dialog so that tapping the title can seed it with the current name before
    // the dialog opens.
    val newName = remember { mutableStateOf("") }
    var showRename by remember { mutableStateOf(false) }

    if (showRename) {
        // Save closes the dialog first and then starts the rename in the screen's scope.
        // renamePlaylistAction receives the newName state itself rather than a copied string.
        AlertDialog(
            onDismissRequest = { showRename = false },
            containerColor = HunterSurface,
            title = ComposableSingletonsPlaylistViewsKt.renamePlaylistTitle,
            text = {
                OutlinedTextField(value = newName.value, onValueChange = { newName.value = it }, singleLine = true)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showRename = false
                        coroutineScope.launch { renamePlaylistAction(localLibrary, playlistId, newName) }
                    },
                    content = ComposableSingletonsPlaylistViewsKt.saveLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { showRename = false }, content = ComposableSingletonsPlaylistViewsKt.renameCancelLabel)
            },
        )
    }

    // The 110dp bottom padding lets the last rows scroll above whatever is drawn over the bottom
    // of the screen.
    LazyColumn(
        modifier = modifier.fillMaxSize().background(HunterBackground),
        contentPadding = PaddingValues(bottom = 110.dp),
    ) {
        item("header") {
            Column(modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack, content = ComposableSingletonsPlaylistViewsKt.backIcon)
                    Spacer(Modifier.weight(1f))
                    // The delete runs in the screen's scope, and deletePlaylistAction is handed
                    // onBack along with the playlist id.
                    IconButton(
                        onClick = { coroutineScope.launch { deletePlaylistAction(localLibrary, playlistId, onBack) } },
                        content = ComposableSingletonsPlaylistViewsKt.deletePlaylistIcon,
                    )
                }
                // The cover is the first song that has non-blank artwork. For example, if the
                // first two songs have none and the third has a URL, the third song's art is
                // shown. With no such song, the placeholder icon is drawn instead.
                val cover = items.firstOrNull { !it.albumArtUrl.isNullOrBlank() }
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .size(180.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(HunterSurfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    if (cover != null) {
                        TrackArtwork(cover.id, cover.albumArtUrl, name, Modifier.fillMaxSize())
                    } else {
                        Icon(Icons.AutoMirrored.Filled.QueueMusic, null, Modifier.size(56.dp), tint = HunterTextSecondary)
                    }
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    text = name,
                    modifier = Modifier.clickable {
                        // Seeds the field with the name shown now, which may be the stored name or
                        // the one the screen was opened with, so the dialog opens ready to edit.
                        newName.value = name
                        showRename = true
                    },
                    color = HunterTextPrimary,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Counts every song in the playlist, including songs that cannot play offline: 1
                // gives "1 song" and 0 gives "0 songs".
                Text(
                    text = if (items.size == 1) "1 song" else "${items.size} songs",
                    color = HunterTextSecondary,
                    fontSize = 12.sp,
                )
                Row(
                    modifier = Modifier.padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Does nothing when the playable list is empty, for example offline with no
                    // downloaded songs.
                    Button(
                        onClick = { if (playableTracks.isNotEmpty()) onTrackListClick(playableTracks, 0) },
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                        content = ComposableSingletonsPlaylistViewsKt.playButtonContent,
                    )
                    // shuffled() returns a reordered copy, and playback starts at index 0 of that
                    // copy, so the first song is random.
                    OutlinedButton(
                        onClick = { if (playableTracks.isNotEmpty()) onTrackListClick(playableTracks.shuffled(), 0) },
                        content = ComposableSingletonsPlaylistViewsKt.shuffleButtonContent,
                    )
                    Spacer(Modifier.weight(1f))
                    // Only songs not yet downloaded are enqueued. This enqueue overload returns a
                    // count, so 0 means every song was already offline, or none were accepted, and
                    // the toast says so.
                    IconButton(
                        onClick = {
                            val started = deps.downloadQueue.enqueue(items.filter { !it.isDownloaded })
                            Toast.makeText(
                                context,
                                if (started > 0) "Downloading $started songs" else "Every song is already offline",
                                Toast.LENGTH_SHORT,
                            ).show()
                        },
                        content = ComposableSingletonsPlaylistViewsKt.downloadAllIcon,
                    )
                    IconButton(onClick = onAddSongs, content = ComposableSingletonsPlaylistViewsKt.addSongsIcon)
                }
            }
        }
        // An empty playlist shows one placeholder item instead of rows; the header and end border
        // are drawn either way.
        if (items.isEmpty()) {
            item("empty", content = ComposableSingletonsPlaylistViewsKt.emptyPlaylistItem)
        } else {
            // Rows are keyed by track id. Each row gets the full items list and its index, along
            // with playableTracks so a tap can queue what is playable.
            items(
                count = items.size,
                key = ItemsIndexedKeyLambda({ _, track -> track.id }, items),
                contentType = ItemsIndexedContentTypeLambda(items),
            ) { index ->
                PlaylistDetailItem(
                    items = items,
                    index = index,
                    onTrackListClick = onTrackListClick,
                    playableTracks = playableTracks,
                    downloadEntries = downloadEntries,
                    context = context,
                    coroutineScope = coroutineScope,
                    deps = deps,
                    localLibrary = localLibrary,
                    playlistId = playlistId,
                )
            }
        }
        // Always the last item, after either the rows or the empty placeholder.
        item("end_border", content = ComposableSingletonsPlaylistViewsKt.pageEndBorder)
    }
}

/**
 * Sheet that adds [track] to a playlist: a tap on a playlist adds it there, "New playlist" names
 * one and adds it to that. The adds run on [coroutineScope], which must outlive the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddToPlaylistSheet(
    track: Track,
    localLibrary: LocalLibraryManager,
    coroutineScope: CoroutineScope,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Filled by the collector that the effect below starts; it stays empty until the playlists
    // flow first emits.
    val playlists = remember { mutableStateOf<List<PlaylistEntity>>(emptyList()) }
    // Keyed on localLibrary, so the collection restarts only if a different manager is passed in.
    LaunchedEffect(localLibrary) { localLibrary.playlists.collect(AddToPlaylistSheetPlaylistsCollector(playlists)) }
    var showNewPlaylist by remember { mutableStateOf(false) }

    // The sheet holds the title, the song line, the "New playlist" row and the playlist list, in
    // that order.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = HunterSurface) {
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp)) {
            Text("Add to playlist", color = HunterTextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(
                "${track.title} · ${track.artist}",
                color = HunterTextSecondary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .clickable { showNewPlaylist = true }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Add, contentDescription = null, tint = HunterTextPrimary, modifier = Modifier.size(22.dp))
                Spacer(Modifier.width(12.dp))
                Text("New playlist", color = HunterTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
            // One snapshot of the list is read here, so the count, keys and content types all use
            // the same list.
            val list = playlists.value
            // Capped at 360dp, so a long list of playlists scrolls inside the sheet instead of
            // stretching it.
            LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                // Each row is given the scope and onDismiss, so a tap can add the song and close
                // the sheet.
                items(
                    count = list.size,
                    key = AddToPlaylistSheetItemKey({ _, playlist -> playlist.id }, list),
                    contentType = AddToPlaylistSheetItemContentType(list),
                ) { index ->
                    AddToPlaylistSheetItemContent(list, coroutineScope, localLibrary, track, context, onDismiss)(this, index)
                }
            }
            Spacer(Modifier.height(12.dp))
        }
    }

    // Drawn after the sheet at the same level, so the dialog appears above it.
    if (showNewPlaylist) {
        // Remembered inside the if block, so the text is forgotten when the dialog closes and a
        // reopened dialog starts blank.
        var name by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showNewPlaylist = false },
            containerColor = HunterSurface,
            title = ComposableSingletonsPlaylistViewsKt.newPlaylistTitle,
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    placeholder = ComposableSingletonsPlaylistViewsKt.playlistNamePlaceholder,
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showNewPlaylist = false
                        val playlistName = name
                        coroutineScope.launch {
                            // launch does not wait, so onDismiss below runs before this coroutine
                            // finishes. That is why the add needs a scope that outlives the sheet.
                            // The name was copied into playlistName before launching.
                            createPlaylistAndAddTrack(localLibrary, playlistName, track)
                            // The toast shows the trimmed name, or "New Playlist" when it is
                            // blank. For example, "  Road  " becomes "Road" and "   " becomes "New
                            // Playlist".
                            Toast.makeText(context, "Added to \"${playlistName.trim().ifBlank { "New Playlist" }}\"", Toast.LENGTH_SHORT).show()
                        }
                        onDismiss()
                    },
                    content = ComposableSingletonsPlaylistViewsKt.createLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { showNewPlaylist = false }, content = ComposableSingletonsPlaylistViewsKt.newPlaylistCancelLabel)
            },
        )
    }
}

// Actions of the playlist track menu (DropdownMenuContent); each closes the menu.

internal fun addToQueue(track: Track, context: Context, menuExpanded: MutableState<Boolean>) {
    // Closing the menu before acting means it is already gone when the toast shows.
    menuExpanded.value = false
    // Uses the application-wide dependencies, not a passed-in AppDependencies.
    FentaFenApplication.dependencies.musicPlayerManager.addToQueue(track)
    Toast.makeText(context, "Added to queue", Toast.LENGTH_SHORT).show()
}

internal fun playNext(track: Track, context: Context, menuExpanded: MutableState<Boolean>) {
    // Closes the menu before acting, like addToQueue.
    menuExpanded.value = false
    FentaFenApplication.dependencies.musicPlayerManager.playNext(track)
    Toast.makeText(context, "Plays next", Toast.LENGTH_SHORT).show()
}

/**
 * A downloaded song is shared as its title, artist and link; any other is downloaded, so the entry
 * reads "Download" until the song is offline.
 */
@Suppress("UNUSED_PARAMETER")
internal fun share(
    track: Track,
    scope: CoroutineScope,
    context: Context,
    deps: AppDependencies,
    menuExpanded: MutableState<Boolean>,
) {
    // The menu closes on both paths, download and share.
    menuExpanded.value = false
    // A song not yet downloaded is enqueued instead of shared. This overload returns a Boolean,
    // where false gives "Already downloading". The function then returns without opening a
    // chooser.
    if (!track.isDownloaded) {
        val started = deps.downloadQueue.enqueue(track)
        Toast.makeText(context, if (started) "Downloading ${track.title}" else "Already downloading", Toast.LENGTH_SHORT).show()
        return
    }
    // Ids starting with "device_" get no extra line, so the shared text is just the title, artist
    // and app line. Any other id is URI-encoded into a second line.
    val link = if (track.id.startsWith("device_")) "" else "\nhttps://music-share.example/track/${Uri.encode(track.id)}"
    // Wrapped in a chooser so the user picks the target app. Any exception from startActivity,
    // such as no app handling text/plain, ends in the toast instead of a crash.
    try {
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "${track.title} — ${track.artist}\nListening on FentaFen$link"),
                "Share song",
            ),
        )
    } catch (_: Exception) {
        Toast.makeText(context, "Sharing is unavailable on this device", Toast.LENGTH_SHORT).show()
    }
}

internal fun removeFromPlaylist(
    scope: CoroutineScope,
    localLibrary: LocalLibraryManager,
    playlistId: Long,
    track: Track,
    context: Context,
    menuExpanded: MutableState<Boolean>,
) {
    // The menu closes at once. The removal and its toast come later, inside the coroutine.
    menuExpanded.value = false
    scope.launch {
        // The removal is keyed by track id within this playlist id.
        localLibrary.removeTrackFromPlaylist(playlistId, track.id)
        Toast.makeText(context, "Removed from playlist", Toast.LENGTH_SHORT).show()
    }
}

@Composable
internal fun TrackMenuText(track: Track) {
    // Uses the same isDownloaded test as share, so the label names what a tap on the entry will
    // do.
    Text(if (track.isDownloaded) "Share" else "Download")
}

@Composable
internal fun TrackMenuIcon(track: Track) {
    // The icon and its content description follow the same test as TrackMenuText, so they always
    // agree with the label.
    Icon(
        if (track.isDownloaded) Icons.Default.Share else Icons.Default.Download,
        contentDescription = if (track.isDownloaded) "Share" else "Download",
    )
}
