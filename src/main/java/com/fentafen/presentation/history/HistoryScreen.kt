/*
 * Shows the play history as a scrolling timeline that a text filter narrows.
 * LocalLibraryManager.fullHistory is collected as state, mapped to TimelineHistoryEntry items, and
 * then filtered on title or artist. ItemsIndexedContent draws each filtered entry with
 * TimelineTrackRow. A tap plays the filtered entries' tracks as a queue that starts at that row.
 * The options menu only opens a dialog, and only the dialog's confirm button calls clearHistory.
 * The list updates once fullHistory emits again.
 */
package com.fentafen.presentation.history

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.data.repository.LocalLibraryManager
import com.fentafen.domain.model.Track
import com.fentafen.presentation.common.TrackArtwork
import com.fentafen.theme.HunterBackground
import com.fentafen.theme.HunterSurface
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary

/**
 * The listening history as a timeline, newest first, narrowed by the filter. A row plays the
 * filtered timeline from that row; the menu clears the history after a confirmation.
 */
@Composable
fun HistoryScreen(
    localLibrary: LocalLibraryManager,
    onBack: () -> Unit,
    onTrackListClick: (List<Track>, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Until the flow emits, history is empty, so the "Nothing played yet" text shows briefly.
    val history by localLibrary.fullHistory.collectAsState(initial = emptyList())
    // The filter text survives recreation; the menu and dialog flags do not.
    var filter by rememberSaveable { mutableStateOf("") }
    var showMenu by remember { mutableStateOf(false) }
    var showClearDialog by remember { mutableStateOf(false) }
    // Entries are rebuilt only when history itself changes, not while the filter is edited.
    val entries = remember(history) { history.map { TimelineHistoryEntry(it.track, it.playedAt) } }
    // The query is trimmed and matched case-insensitively against title or artist. A filter of "
    // queen " matches artist "Queen", and a blank filter keeps every entry.
    val filteredItems = remember(entries, filter) {
        val query = filter.trim()
        if (query.isEmpty()) entries else entries.filter {
            it.track.title.contains(query, ignoreCase = true) || it.track.artist.contains(query, ignoreCase = true)
        }
    }

    // Confirming closes the dialog before clearing. Dismissing it, or tapping the other button,
    // leaves the history untouched.
    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            containerColor = HunterSurface,
            title = HistoryScreenComposableSingletons.clearDialogTitle,
            text = HistoryScreenComposableSingletons.clearDialogText,
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearDialog = false
                        localLibrary.clearHistory()
                    },
                    content = HistoryScreenComposableSingletons.clearLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }, content = HistoryScreenComposableSingletons.keepLabel)
            },
        )
    }

    // Header, filter field and entries share one lazy list, so they scroll away together. The
    // bottom padding is 110 dp.
    LazyColumn(
        modifier = modifier.fillMaxSize().background(HunterBackground),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 110.dp),
    ) {
        // Fixed keys for the header, filter and empty items keep them from clashing with the entry
        // keys.
        item("header") {
            Row(modifier = Modifier.statusBarsPadding().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = HistoryScreenComposableSingletons.backIcon)
                Text(
                    "Listening history",
                    modifier = Modifier.weight(1f),
                    color = HunterTextPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Box {
                    // The menu's only item closes the menu and opens the clear dialog.
                    IconButton(onClick = { showMenu = true }, content = HistoryScreenComposableSingletons.optionsIcon)
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }, modifier = Modifier.background(HunterSurface)) {
                        DropdownMenuItem(
                            text = HistoryScreenComposableSingletons.clearHistoryMenuText,
                            onClick = {
                                showMenu = false
                                showClearDialog = true
                            },
                            leadingIcon = HistoryScreenComposableSingletons.clearHistoryIcon,
                        )
                    }
                }
            }
        }
        item("filter") {
            OutlinedTextField(
                value = filter,
                onValueChange = { filter = it },
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                placeholder = HistoryScreenComposableSingletons.filterPlaceholder,
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
        }
        // The empty text tells "no history at all" apart from "the filter matched nothing".
        if (filteredItems.isEmpty()) {
            item("empty") {
                Text(
                    if (entries.isEmpty()) "Nothing played yet. Whatever you play shows up here." else "No plays match the filter.",
                    modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                    color = HunterTextSecondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Each play is keyed by track id plus playedAt, so repeat plays of one track get separate
        // rows.
        items(
            count = filteredItems.size,
            key = ItemsIndexedKey({ _, entry -> "${entry.track.id}_${entry.playedAt}" }, filteredItems),
            contentType = ItemsIndexedContentType(filteredItems),
        ) { index ->
            ItemsIndexedContent(filteredItems, filteredItems, onTrackListClick)(this, index)
        }
    }
}

/**
 * Draws one timeline row at an index. The caller passes filteredItems as both items and
 * filteredItems, so the row index also indexes the queue.
 */
internal class ItemsIndexedContent<T>(
    private val items: List<T>,
    private val filteredItems: List<TimelineHistoryEntry>,
    private val onTrackListClick: (List<Track>, Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast needs items to hold TimelineHistoryEntry values.
        val entry = items[index] as TimelineHistoryEntry
        // The click handler is remembered until the list, the entry, its index or the callback
        // changes.
        val onClick = remember(filteredItems, entry, index, onTrackListClick) {
            {
                // The queue is built at tap time from the current filtered entries, so it matches
                // what the list shows.
                val queue = filteredItems.map { it.track }
                // items is the filtered list, so the row's own index starts this very play, also
                // for a track that was played more than once.
                onTrackListClick(queue, index)
            }
        }
        TimelineTrackRow(entry, onClick)
    }
}

/** One play in the timeline: artwork, title, artist and how long ago it was played. */
@Composable
internal fun TimelineTrackRow(entry: TimelineHistoryEntry, onClick: () -> Unit) {
    val track = entry.track
    // The whole row, padding included, is the tap target.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Artwork at 46 dp with 6 dp rounded corners.
        TrackArtwork(
            trackId = track.id,
            url = track.albumArtUrl,
            contentDescription = track.title,
            modifier = Modifier.size(46.dp).clip(RoundedCornerShape(6.dp)),
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(track.title, color = HunterTextPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(track.artist, color = HunterTextSecondary, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The time is relative to now at the last recomposition, at minute resolution. It does not
        // refresh on its own while the row stays unchanged.
        Text(
            DateUtils.getRelativeTimeSpanString(entry.playedAt, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString(),
            color = HunterTextHint,
            fontSize = 11.sp,
        )
    }
}
