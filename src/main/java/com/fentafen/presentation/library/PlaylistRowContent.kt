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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fentafen.theme.HunterTextPrimary
import kotlin.jvm.functions.Function4

class PlaylistRowContent(
    private val items: List<Pair<String, Long>>,
    private val onOpenPlaylist: (Long, String) -> Unit,
    private val playlistCoversDelegate: MutableState<Map<Long, String>>,
    private val playlistCountsDelegate: MutableState<Map<Long, Int>>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed

        // When the caller left the scope bits unset, the composer is asked directly and 0x4
        // (changed) or 0x2 (same) is recorded in the low bits.
        if ((changed and 0x6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        // Same check for the index, using the next bit pair: 0x20 changed, 0x10 same.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // Skips the body only when both scope and index bits read "unchanged" (0x92) and the skip
        // bit is clear; any changed parameter forces the row to recompose.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // The index comes from the lazy list and is expected to lie within items; an index
            // past the end throws.
            val (playlistName, playlistId) = items[index]
            // Every early return above must pass through skipToGroupEnd, and this group must be
            // closed by endReplaceGroup before returning, or the composer's group stack goes out
            // of balance.
            composer.startReplaceGroup(1002128686)
            sourceInformation(composer, "C*708@37007L32,704@36803L3632:LibraryScreen.kt#75xyjb")
            val playlistRow: @Composable () -> Unit = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            onClick = remember(onOpenPlaylist, playlistId, playlistName) {
                                { onOpenPlaylist(playlistId, playlistName) }
                            }
                        )
                        .padding(vertical = 7.dp)
                ) {
                    // Read inside the row so that a change to the cover map recomposes this row; a
                    // missing id gives null and falls back to the icon.
                    val playlistCover = playlistCoversDelegate.value[playlistId]
                    Box(
                        modifier = Modifier
                            .size(androidx.compose.ui.unit.Dp(46f))
                            .clip(RoundedCornerShape(6.dp))
                            .background(darkCardSurface)
                            .border(
                                1.dp,
                                Color.White.copy(0.08f),
                                shape = RoundedCornerShape(6.dp)
                            ),
                        contentAlignment = Alignment.Center,
                        content = {
                            if (!playlistCover.isNullOrBlank()) {
                                // Only non-blank cover strings are loaded; null or blank shows the
                                // placeholder icon instead.
                                AsyncImage(
                                    model = playlistCover,
                                    contentDescription = null as String?,
                                    modifier = Modifier
                                        .fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            } else {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.QueueMusic,
                                    contentDescription = null,
                                    modifier = Modifier.size(androidx.compose.ui.unit.Dp(22f)),
                                    tint = Color.White.copy(0.8f)
                                )
                            }
                        }
                    )
                    Spacer(modifier = Modifier.width(androidx.compose.ui.unit.Dp(12f)))
                    // Weight lets the text column take the space left after the cover and chevron,
                    // so long names ellipsize rather than push the chevron off.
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
                        // A missing count shows "Playlist" rather than zero, so "0 songs" appears
                        // only when the map holds 0.
                        val pc = playlistCountsDelegate.value[playlistId]
                        val countText = if (pc != null) {
                            // Singular only for exactly one, e.g. 1 gives "1 song", 3 gives "3
                            // songs".
                            if (pc == 1) "1 song" else "$pc songs"
                        } else "Playlist"
                        androidx.compose.material3.Text(
                            text = countText,
                            color = subtitleColor,
                            fontSize = 11.sp,
                            softWrap = false,
                            maxLines = 1,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                        )
                    }
                    Icon(
                        imageVector = Icons.Default.ChevronRight,
                        contentDescription = null,
                        modifier = Modifier.size(androidx.compose.ui.unit.Dp(18f)),
                        tint = subtitleColor
                    )
                }
            }
            // Runs the row content with the composer handed in by the lazy list.
            @Suppress("UNCHECKED_CAST")
            (playlistRow as (Composer, Int) -> Unit)(composer, 0)
            // Closes the group opened with startReplaceGroup; the trace end must match the earlier
            // start.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Nothing changed, so the previously emitted row is kept as is.
        composer.skipToGroupEnd()
    }

}
