/*
 * Builds the Library tab from two sources. The view model's state supplies the liked and
 * downloaded tracks and the sort order. The local library's flows supply playlists and recent
 * history, and these are collected into remembered state. A saved openList switches the whole
 * screen between the main page and one song list; the system back and the list's back arrow both
 * clear it. The song action sheet and the dialogs are drawn whenever their selection or flag is
 * set, and one trimmed filter text narrows every list.
 */
package com.fentafen.presentation.library

import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.AppDependencies
import com.fentafen.data.local.db.PlaylistEntity
import com.fentafen.domain.model.Track
import com.fentafen.presentation.common.SongActionBottomSheet
import com.fentafen.presentation.common.SwipeableTrackRow
import com.fentafen.presentation.playlist.PlaylistImportDialog
import com.fentafen.theme.HunterBackground
import com.fentafen.theme.HunterSurface
import com.fentafen.theme.HunterSurfaceVariant
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** The two song lists the Library tab opens in place. */
private enum class LibraryList(val title: String) { LIKED("Liked songs"), DOWNLOADS("Downloads") }

/**
 * The Library tab: header (history, filter, settings), the liked songs and downloads tiles, the
 * playlist import card, the playlists and the recently played songs. A tile opens its list in
 * place, sorted by the chosen [LibrarySortOrder], with Play All and Shuffle; back closes it. The
 * filter narrows the playlists and every song list by name, title or artist.
 */
@Composable
fun LibraryScreen(
    viewModel: LibraryViewModel,
    deps: AppDependencies,
    onTrackListClick: (List<Track>, Int) -> Unit,
    onOpenPlaylist: (Long, String) -> Unit,
    onOpenHistory: () -> Unit,
    onOpenSettings: () -> Unit,
    onPlayNext: (Track) -> Unit,
    onAddToQueue: (Track) -> Unit,
    onAddToPlaylist: (Track) -> Unit,
    onArtistClick: (String) -> Unit,
    onDownloadTrack: (Track) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read through the view model's state holder, so the screen recomposes when the liked or
    // downloaded tracks or the sort order change.
    val state by viewModel.state
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val localLibrary = deps.localLibraryManager
    // These hold what the local library's flows and the byte count produce. remember keeps them
    // across recompositions but not across configuration changes, unlike the rememberSaveable
    // values below.
    val playlists = remember { mutableStateOf<List<PlaylistEntity>>(emptyList()) }
    val recentHistory = remember { mutableStateOf<List<Track>>(emptyList()) }
    val playlistCovers = remember { mutableStateOf<Map<Long, String>>(emptyMap()) }
    val playlistCounts = remember { mutableStateOf<Map<Long, Int>>(emptyMap()) }
    val realDownloadBytes = remember { mutableLongStateOf(0L) }
    val selectedActionTrack = remember { mutableStateOf<Track?>(null) }
    // filter, showFilter and openList survive configuration changes, so an open list and its
    // filter text come back after rotation.
    var filter by rememberSaveable { mutableStateOf("") }
    var showFilter by rememberSaveable { mutableStateOf(false) }
    var openList by rememberSaveable { mutableStateOf<LibraryList?>(null) }
    // The dialog flags use plain remember, so an open dialog is closed when the screen is
    // recreated.
    var showCreateDialog by remember { mutableStateOf(false) }
    var showImportDialog by remember { mutableStateOf(false) }

    // Keyed on localLibrary, so each collection restarts only when the manager instance changes
    // and stops when the screen leaves composition.
    LaunchedEffect(localLibrary) { localLibrary.playlists.collect(PlaylistsCollector(playlists)) }
    LaunchedEffect(localLibrary) { localLibrary.recentHistory.collect(RecentHistoryCollector(recentHistory)) }
    // Each playlist's song count and first artwork, followed as its songs change.
    LaunchedEffect(playlists.value) {
        // Each flow tags its track list with the playlist id, so the combined result can be turned
        // into id-keyed maps. Keyed on the playlist list, so any change cancels the old combine
        // and starts one over the new set.
        val flows = playlists.value.map { playlist -> localLibrary.playlistTracks(playlist.id).map { playlist.id to it } }
        // combine over an empty list emits nothing, so without this branch the maps would keep the
        // last playlists' values; the empty case clears them directly.
        if (flows.isEmpty()) {
            playlistCounts.value = emptyMap()
            playlistCovers.value = emptyMap()
            return@LaunchedEffect
        }
        // combine emits once every flow has emitted, then again whenever any one changes, always
        // with the latest lists in playlist order.
        combine(flows) { it.toList() }.collect { all ->
            playlistCounts.value = all.associate { (id, tracks) -> id to tracks.size }
            // The cover is the first non-blank artwork URL among the playlist's tracks, and a
            // playlist with none is left out of the map. For example, art values null, " " and
            // "a.jpg" give "a.jpg".
            playlistCovers.value = all.mapNotNull { (id, tracks) ->
                tracks.firstNotNullOfOrNull { it.albumArtUrl?.takeIf(String::isNotBlank) }?.let { id to it }
            }.toMap()
        }
    }
    // Runs DownloadBytesUpdater with the context and realDownloadBytes on entry and each time the
    // number of downloaded tracks changes. A change that keeps the count the same does not rerun
    // it.
    LaunchedEffect(state.downloadedTracks.size) { DownloadBytesUpdater(context, realDownloadBytes)() }
    // Enabled only while a list is open, so on the main page back falls through to the next
    // handler.
    BackHandler(enabled = openList != null) { openList = null }

    // The sheet shows while a track is selected, and dismissing clears the selection, which
    // removes it. Every action closes over that one track.
    selectedActionTrack.value?.let { track ->
        SongActionBottomSheet(
            track = track,
            onDismiss = { selectedActionTrack.value = null },
            onPlayNext = { onPlayNext(track) },
            onAddToQueue = { onAddToQueue(track) },
            onAddToPlaylist = { onAddToPlaylist(track) },
            onViewArtist = { onArtistClick(track.artist) },
            onDownload = { onDownloadTrack(track) },
            onDeleteDownload = { viewModel.deleteDownload(track) },
        )
    }
    // name is remembered inside this branch, so it is dropped when the dialog closes and starts
    // empty each time it opens.
    if (showCreateDialog) {
        var name by remember { mutableStateOf("") }
        // Create closes the dialog first, then launches CreatePlaylistAction in the screen's scope
        // with the name exactly as typed and onOpenPlaylist.
        AlertDialog(
            onDismissRequest = { showCreateDialog = false },
            containerColor = HunterSurface,
            title = ComposableSingletons_LibraryScreenKt.createPlaylistTitle,
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    placeholder = ComposableSingletons_LibraryScreenKt.playlistNamePlaceholder,
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showCreateDialog = false
                        scope.launch { CreatePlaylistAction(localLibrary, name, onOpenPlaylist)() }
                    },
                    content = ComposableSingletons_LibraryScreenKt.createLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { showCreateDialog = false }, content = ComposableSingletons_LibraryScreenKt.cancelLabel)
            },
        )
    }
    // onPlaylistImported is given onOpenPlaylist directly and does not clear showImportDialog;
    // only onDismiss does.
    if (showImportDialog) {
        PlaylistImportDialog(
            musicRepository = deps.musicRepository,
            localLibrary = localLibrary,
            okHttpClient = deps.okHttpClient,
            onDismiss = { showImportDialog = false },
            onPlaylistImported = onOpenPlaylist,
        )
    }

    // Matching uses the trimmed filter while the field keeps the raw text, and a blank filter
    // matches every track. For example, " love " matches a title "Lovely", since contains ignores
    // case.
    val query = filter.trim()
    val matches: (Track) -> Boolean = { track ->
        query.isEmpty() || track.title.contains(query, ignoreCase = true) || track.artist.contains(query, ignoreCase = true)
    }
    // One field serves both the list page and the main page and edits the same filter, so the text
    // carries over when switching between them.
    val filterField: @Composable () -> Unit = {
        OutlinedTextField(
            value = filter,
            onValueChange = { filter = it },
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            placeholder = ComposableSingletons_LibraryScreenKt.filterPlaceholder,
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
    }

    // Copied to a local val so the smart cast to non-null holds inside this branch, which a
    // delegated var does not allow.
    val list = openList
    if (list != null) {
        // Sorting runs on the filtered tracks and is remembered by source, sort order and query,
        // so it reruns only when one of those changes. matches is rebuilt each composition but
        // reads only query.
        val source = if (list == LibraryList.LIKED) state.likedTracks else state.downloadedTracks
        val tracks = remember(source, state.sortOrder, query) { sortTracks(source.filter(matches), state.sortOrder) }
        LazyColumn(
            modifier = modifier.fillMaxSize().background(HunterBackground),
            contentPadding = PaddingValues(horizontal = 16.dp),
        ) {
            item("list_header") {
                Row(modifier = Modifier.statusBarsPadding().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { openList = null }, content = ComposableSingletons_LibraryScreenKt.backIcon)
                    Column {
                        Text(list.title, color = HunterTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        // The song count uses the unfiltered source, so it stays the same while
                        // the filter narrows the rows below.
                        Text(
                            text = if (list == LibraryList.DOWNLOADS) {
                                "${source.size} songs · ${Formatter.formatShortFileSize(context, realDownloadBytes.longValue)}"
                            } else {
                                "${source.size} songs"
                            },
                            color = HunterTextSecondary,
                            fontSize = 12.sp,
                        )
                    }
                }
                if (showFilter) filterField()
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(vertical = 8.dp)) {
                    // Play All and Shuffle do nothing when the filter leaves no tracks, and
                    // otherwise play the filtered, sorted list rather than the whole source.
                    Button(
                        onClick = { if (tracks.isNotEmpty()) onTrackListClick(tracks, 0) },
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                        content = ComposableSingletons_LibraryScreenKt.playAllButtonContent,
                    )
                    OutlinedButton(
                        onClick = { if (tracks.isNotEmpty()) onTrackListClick(tracks.shuffled(), 0) },
                        content = ComposableSingletons_LibraryScreenKt.shuffleButtonContent,
                    )
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(bottom = 8.dp)) {
                    // One chip per sort order, labelled from the enum name with only the first
                    // letter upper case, so a name ABC reads Abc. A tap calls setSortOrder, and
                    // the new order in state reruns the remembered sort.
                    items(LibrarySortOrder.entries.size) { index ->
                        val order = LibrarySortOrder.entries[index]
                        FilterChip(
                            selected = state.sortOrder == order,
                            onClick = { viewModel.setSortOrder(order) },
                            label = { Text(order.name.lowercase().replaceFirstChar { it.uppercase() }, fontSize = 12.sp) },
                        )
                    }
                }
            }
            // Rows are keyed by track id, so after a swipe removes one row the others keep their
            // state. Lazy keys must be unique, so a track id must not repeat in the list.
            items(
                count = tracks.size,
                key = LibraryTrackListItemsKey({ _, track -> (track as Track).id }, tracks),
                contentType = LibraryTrackListItemsContentType(tracks),
            ) { index ->
                val track = tracks[index]
                // Right adds to the queue; left unlikes a liked song or deletes a download.
                SwipeableTrackRow(
                    track = track,
                    onSwipeLeft = { if (list == LibraryList.LIKED) viewModel.unlike(track) else viewModel.deleteDownload(track) },
                    onSwipeRight = { onAddToQueue(track) },
                ) {
                    // The row content gets the whole filtered list, so a tap plays that list from
                    // the row's index. Its options callback sets selectedActionTrack, which opens
                    // the action sheet above.
                    LibraryTrackListItemContent(tracks, { onTrackListClick(tracks, it) }, { selectedActionTrack.value = it })(this, index)
                }
            }
            item("list_tail", content = ComposableSingletons_LibraryScreenKt.trackListTailSpacer)
        }
        // Returning here keeps the main page out of composition while a list is open, so the state
        // remembered below is dropped and recomputed when the list closes.
        return
    }

    // Playlists match on name only and are reduced to name and id pairs, the shape the keys and
    // rows below read.
    val playlistItems = remember(playlists.value, query) {
        playlists.value.filter { query.isEmpty() || it.name.contains(query, ignoreCase = true) }.map { it.name to it.id }
    }
    // Filtering happens before the cap, so up to RECENT_ROWS matches show even when only older
    // entries match: 25 entries with 3 matches show those 3.
    val recentTracks = remember(recentHistory.value, query) { recentHistory.value.filter(matches) }
    val recentShown = remember(recentTracks) { recentTracks.take(RECENT_ROWS) }

    LazyColumn(
        modifier = modifier.fillMaxSize().background(HunterBackground),
        contentPadding = PaddingValues(horizontal = 16.dp),
    ) {
        // Every fixed item has its own string key, so each keeps its identity as the filter item
        // and the list sections appear and disappear.
        item("header") {
            Row(modifier = Modifier.statusBarsPadding().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Library", color = HunterTextPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onOpenHistory, content = ComposableSingletons_LibraryScreenKt.historyIcon)
                // The search icon only toggles the field; hiding it keeps the filter text, which
                // still narrows the lists.
                IconButton(onClick = { showFilter = !showFilter }, content = ComposableSingletons_LibraryScreenKt.searchIcon)
                IconButton(onClick = onOpenSettings, content = ComposableSingletons_LibraryScreenKt.settingsIcon)
            }
        }
        if (showFilter) item("filter") { filterField() }
        item("intro", content = ComposableSingletons_LibraryScreenKt.introItem)
        item("collections") {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(bottom = 12.dp)) {
                CollectionTile(
                    icon = Icons.Default.Favorite,
                    title = LibraryList.LIKED.title,
                    subtitle = "${state.likedTracks.size} songs",
                    onClick = { openList = LibraryList.LIKED },
                    modifier = Modifier.weight(1f),
                )
                // The byte total starts at 0 and shows the value the effect above last set.
                CollectionTile(
                    icon = Icons.Default.DownloadDone,
                    title = LibraryList.DOWNLOADS.title,
                    subtitle = "${state.downloadedTracks.size} songs · ${Formatter.formatShortFileSize(context, realDownloadBytes.longValue)}",
                    onClick = { openList = LibraryList.DOWNLOADS },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        item("import") {
            Card(
                onClick = { showImportDialog = true },
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = HunterSurface),
                content = ComposableSingletons_LibraryScreenKt.importPlaylistCardContent,
            )
        }
        item("playlists_gap", content = ComposableSingletons_LibraryScreenKt.sectionGap)
        item("playlists_header") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionTitle("Your playlists", Modifier.weight(1f))
                IconButton(onClick = { showCreateDialog = true }, content = ComposableSingletons_LibraryScreenKt.createPlaylistIcon)
            }
        }
        // The empty message shows both when no playlists exist and when the filter matches none.
        if (playlistItems.isEmpty()) {
            item("playlists_empty", content = ComposableSingletons_LibraryScreenKt.playlistsEmptyItem)
        } else {
            // Playlist keys are "playlist_" plus the id and recent keys are "recent_" plus the
            // track id, so neither can clash with the fixed keys, which must all be unique across
            // this column.
            items(
                count = playlistItems.size,
                key = PlaylistItemKey({ _, playlist -> "playlist_${playlist.second}" }, playlistItems),
                contentType = PlaylistItemType(playlistItems),
            ) { index ->
                PlaylistRowContent(playlistItems, onOpenPlaylist, playlistCovers, playlistCounts)(this, index)
            }
        }
        item("recent_gap", content = ComposableSingletons_LibraryScreenKt.sectionGap)
        item("recent_header") { SectionTitle("Recently played") }
        if (recentShown.isEmpty()) {
            item("recent_empty", content = ComposableSingletons_LibraryScreenKt.recentEmptyItem)
        } else {
            // Lazy keys must be unique, so the shown recent rows must not hold the same track id
            // twice. Each row gets both the shown slice and the full filtered history, along with
            // onTrackListClick and selectedActionTrack.
            items(
                count = recentShown.size,
                key = IndexedItemKey({ "recent_${(it as Track).id}" }, recentShown),
                contentType = IndexedItemContentType(NullContentType, recentShown),
            ) { index ->
                TrackRowContent(recentShown, recentTracks, onTrackListClick, selectedActionTrack)(this, index)
            }
        }
        item("end_border", content = ComposableSingletons_LibraryScreenKt.pageEndBorder)
        item("tail", content = ComposableSingletons_LibraryScreenKt.tailSpacer)
    }
}

/** Rows of recently played songs the tab shows; a row still plays the whole list from its place. */
private const val RECENT_ROWS = 10

/** The options icon of a recently played row. */
@Composable
internal fun TrackOptionsIcon() = ComposableSingletons_LibraryScreenKt.recentOptionsIcon()

/** The options icon of a liked or downloaded row. */
@Composable
internal fun TrackListOptionsIcon() = ComposableSingletons_LibraryScreenKt.trackListOptionsIcon()

/**
 * The caller's modifier comes before the padding, so a weight passed from a Row still applies to
 * the heading.
 */
@Composable
private fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, color = HunterTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = modifier.padding(vertical = 8.dp))
}

/**
 * The modifiers go clip, background, clickable, padding, so the fill and the ripple follow the
 * rounded shape and the padding lies inside the touch area. The icon has no content description,
 * so the title text is what labels the tile.
 */
@Composable
private fun CollectionTile(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(HunterSurface)
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        // The icon sits in a 34 dp rounded square, and the 7 dp padding applied after the
        // background leaves the glyph 20 dp while the square keeps its fill.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(34.dp).clip(RoundedCornerShape(8.dp)).background(HunterSurfaceVariant).padding(7.dp),
            tint = Color.White,
        )
        Spacer(Modifier.height(10.dp))
        Text(title, color = HunterTextPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = HunterTextSecondary, fontSize = 11.sp, maxLines = 1)
    }
}
