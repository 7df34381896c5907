/*
 * Draws one tappable row in a lazy list of tracks, with album art, title, artist, an album line
 * and a play icon. The class holds the list and the callback. The caller invokes it once per
 * index, and a tap anywhere on the row sends that index's track to onTrackClick.
 */
package com.fentafen.presentation.explore

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import com.fentafen.domain.model.Track
import com.fentafen.theme.HunterTextSecondary

internal class NewReleasesHubViewItem(
    private val items: List<Track>,
    private val onTrackClick: (Track) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, otherwise this throws, so the list's item count
        // should come from items.size.
        val track = items[i]
        // Keyed on both the callback and the track, so recomposition reuses one click object,
        // while a new track or callback gets a fresh one instead of a stale pair.
        val onClick = remember(onTrackClick, track) { TrackClickAction(onTrackClick, track) }
        // Order matters here: clip before background rounds the fill, and clickable before padding
        // makes the whole padded row the tap target, with its ripple clipped.
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF121212)).clickable(onClick = onClick)
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The box's own background shows behind the art wherever the image draws nothing, for
            // example while it loads.
            Box(
                modifier = Modifier.size(52.dp).clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF1E1E1E))
            ) {
                // Crop fills the square without stretching and cuts off the overflow, and the
                // title doubles as the accessibility description.
                AsyncImage(
                    model = track.albumArtUrl, contentDescription = track.title,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives this column the width left over, so long text ellipsizes instead of
            // pushing the icon out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = track.title, color = Color.White, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = track.artist, color = HunterTextSecondary, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                // A blank album, such as "   ", shows the fixed label "Official Release" instead.
                Text(
                    text = track.album.ifBlank { "Official Release" },
                    color = Color(0xFF38BDF8), fontSize = 10.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The icon only decorates, and taps are handled by the row's clickable.
            Icon(
                imageVector = Icons.Rounded.PlayArrow, contentDescription = "Play",
                tint = Color.White, modifier = Modifier.size(24.dp)
            )
        }
    }
}
