/*
 * Draws one clickable row of a lazy playlist list from the name-and-id pair at the given index.
 * The id picks a cover string and a song count out of two shared state maps. The row reads both
 * maps during composition, so it redraws when either map's value is replaced. A tap runs an
 * OpenPlaylistAction built from the open-playlist callback, the id and the name. The layout is a
 * 46 dp thumbnail, a weighted text column and a trailing chevron.
 */
package com.fentafen.presentation.library

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterCard
import com.fentafen.theme.HunterTextSecondary

class PlaylistRowContent(
    private val items: List<Pair<String, Long>>,
    private val onOpenPlaylist: (Long, String) -> Unit,
    private val playlistCovers: MutableState<Map<Long, String>>,
    private val playlistCounts: MutableState<Map<Long, Int>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The pair's first part is the name and its second the id. An index outside the list
        // throws here.
        val (playlistName, playlistId) = items[index]
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(onOpenPlaylist, playlistId, playlistName) {
                        OpenPlaylistAction(onOpenPlaylist, playlistId, playlistName)
                    }
                )
                .padding(vertical = 7.dp)
        ) {
            // A missing entry yields null, which the thumbnail treats like a blank cover.
            val playlistCover = playlistCovers.value[playlistId]
            // Clipping before the background keeps the fill inside the rounded corners. The border
            // reuses the same 6 dp shape.
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(HunterCard)
                    .border(
                        1.dp,
                        Color.White.copy(0.08f),
                        shape = RoundedCornerShape(6.dp)
                    ),
                contentAlignment = Alignment.Center,
                content = {
                    if (!playlistCover.isNullOrBlank()) {
                        // Only a non-blank cover string reaches the image loader. Crop fills the
                        // whole square thumbnail.
                        AsyncImage(
                            model = playlistCover,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // Null, empty or whitespace-only covers show this queue icon instead.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.QueueMusic,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = Color.White.copy(0.8f)
                        )
                    }
                }
            )
            Spacer(modifier = Modifier.width(12.dp))
            // The weight gives this column all the width left after the thumbnail, spacer and
            // chevron. This keeps the chevron at the row's end, and long names end in an ellipsis.
            Column(
                modifier = Modifier.weight(1.0f)
            ) {
                androidx.compose.material3.Text(
                    text = playlistName,
                    color = HunterTextPrimary,
                    fontSize = 13.5.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                    softWrap = false,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                )
                val songCount = playlistCounts.value[playlistId]
                // For example, null gives "Playlist", 1 gives "1 song", and 0 or 3 give "0 songs"
                // or "3 songs".
                val countText = if (songCount != null) {
                    if (songCount == 1) "1 song" else "$songCount songs"
                } else "Playlist"
                androidx.compose.material3.Text(
                    text = countText,
                    color = HunterTextSecondary,
                    fontSize = 11.sp,
                    softWrap = false,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                )
            }
            // The chevron has no content description, so screen readers skip it.
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = HunterTextSecondary
            )
        }
    }
}
