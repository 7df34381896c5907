/*
 * Draws one playlist row and links it to three outside sources. Tapping the row hands playback a
 * list and a start position. The download map, read from State, picks the status mark shown at the
 * right. A remembered flag opens an overflow menu whose actions go through DropdownMenuContent,
 * using the context, scope, dependencies and playlist id passed in. Because downloadEntries is
 * read through value during composition, the row recomposes whenever that map changes.
 */
package com.fentafen.presentation.playlist

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fentafen.AppDependencies
import com.fentafen.data.download.DownloadQueue
import com.fentafen.data.repository.LocalLibraryManager
import com.fentafen.domain.model.Track
import com.fentafen.theme.HunterSurface
import com.fentafen.theme.HunterSurfaceVariant
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary
import kotlinx.coroutines.CoroutineScope

/**
 * One track row of the playlist detail list: artwork, title and artist,
 * the track's download state and an overflow menu.
 */
@Composable
internal fun LazyItemScope.PlaylistDetailItem(
    items: List<Track>,
    index: Int,
    onTrackListClick: (List<Track>, Int) -> Unit,
    playableTracks: List<Track>,
    downloadEntries: State<Map<String, DownloadQueue.Entry>>,
    context: Context,
    coroutineScope: CoroutineScope,
    deps: AppDependencies,
    localLibrary: LocalLibraryManager,
    playlistId: Long,
) {
    // index must lie within items, or this lookup throws before anything is drawn.
    val track = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // The song's place in playableTracks, the list that plays, not its index in items; a song
            // that can't play now starts that list from the top.
            .clickable { onTrackListClick(playableTracks, playableTracks.indexOf(track).coerceAtLeast(0)) }
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // clip comes before background, so the placeholder colour is rounded too; when no artwork
        // loads, a 46dp rounded square of HunterSurfaceVariant still holds the slot.
        AsyncImage(
            model = track.albumArtUrl,
            contentDescription = null,
            modifier = Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(HunterSurfaceVariant),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(14.dp))
        // The weight gives the text column all the width left over, so the status mark and menu
        // button keep their own size at the row's right end.
        Column(modifier = Modifier.weight(1f)) {
            // A title wider than the column scrolls sideways, and with Int.MAX_VALUE iterations it
            // keeps looping for as long as the row is shown.
            Text(
                text = track.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .basicMarquee(iterations = Int.MAX_VALUE),
                color = HunterTextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = track.artist,
                color = HunterTextSecondary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // Entries are keyed by track.id; a track with no entry gives null, so the when falls to
        // else and no status mark is drawn, as for any phase not listed.
        val entry = downloadEntries.value[track.id]
        when (entry?.phase) {
            DownloadQueue.Phase.RUNNING -> {
                Box(modifier = Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                    // entry is not null here, since a null entry gives a null phase; the lambda
                    // reads progress at draw time, and the 22dp box centres the 20dp ring.
                    CircularProgressIndicator(
                        progress = { entry.progress },
                        modifier = Modifier.size(20.dp),
                        color = HunterTextPrimary,
                        strokeWidth = 2.dp,
                        trackColor = HunterTextPrimary.copy(alpha = 0.15f),
                    )
                }
            }
            DownloadQueue.Phase.QUEUED -> {
                Icon(
                    Icons.Default.Schedule,
                    contentDescription = "Waiting to download",
                    modifier = Modifier.size(18.dp),
                    tint = HunterTextHint,
                )
            }
            // When the entry carries a message, the icon's description gives that reason instead
            // of the generic text, so accessibility services announce the failure cause.
            DownloadQueue.Phase.FAILED -> {
                Icon(
                    Icons.Default.ErrorOutline,
                    contentDescription = entry?.message ?: "Download failed",
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFFFF5252),
                )
            }
            else -> {}
        }

        // The flag survives recomposition of this row and starts closed; it is kept as the
        // MutableState object itself so the same instance can be handed to the menu content.
        val menuExpanded = remember { mutableStateOf(false) }
        // showMenu delegates to that same state, so a write here and a write by
        // DropdownMenuContent change one value.
        var showMenu by menuExpanded
        Box {
            // Opening only sets the flag; the Box anchors the dropdown to this button.
            IconButton(onClick = { showMenu = true }, modifier = Modifier.size(36.dp)) {
                Icon(Icons.Default.MoreVert, contentDescription = null, tint = HunterTextSecondary)
            }
            // A tap outside the menu or a back press calls onDismissRequest, which closes it.
            DropdownMenu(
                expanded = showMenu,
                onDismissRequest = { showMenu = false },
                modifier = Modifier.background(HunterSurface),
            ) {
                // The menu content gets menuExpanded so that an action can close the dropdown after
                // it runs.
                DropdownMenuContent(
                    track = track,
                    context = context,
                    scope = coroutineScope,
                    deps = deps,
                    localLibrary = localLibrary,
                    playlistId = playlistId,
                    menuExpanded = menuExpanded,
                )
            }
        }
    }
}
