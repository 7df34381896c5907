/*
 * Draws one tappable list row for a Track: cropped artwork, the title over the artist, and a play
 * icon. A tap anywhere on the row passes its track to onTrackClick, and the row keeps no state.
 */
package com.fentafen.presentation.home

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentafen.domain.model.Track
import com.fentafen.presentation.common.TrackArtwork
import com.fentafen.theme.HunterCard
import com.fentafen.theme.HunterSurfaceVariant
import com.fentafen.theme.HunterTextSecondary

// ─── Track row ────────────────────────────────────────────────────────────────

@Composable
internal fun LazyItemScope.HomeScreenTrackItem(
    track: Track,
    onTrackClick: (Track) -> Unit
) {
    // Clip comes before background and clickable so the card color and press ripple follow the
    // 10dp corners; padding comes last, so the 8dp inset stays tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(HunterCard)
            .clickable { onTrackClick(track) }
            .padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The surface color shows wherever the artwork leaves this 46dp square uncovered.
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(HunterSurfaceVariant)
        ) {
            // Crop fills the whole square and cuts off overflow, so every thumbnail has the same
            // size.
            TrackArtwork(
                trackId = track.id,
                url = track.albumArtUrl,
                contentDescription = track.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        // Weight 1 gives the text all width left after the 46dp art, 12dp spacer and 24dp icon,
        // pinning the icon to the right end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // softWrap false keeps the title on one line, so a long title overflows and the
            // marquee scrolls it, repeating with no practical end.
            Text(
                text = track.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .basicMarquee(iterations = Int.MAX_VALUE),
                color = Color.White,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold,
                softWrap = false,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The artist has no marquee; a long name is cut with an ellipsis.
            Text(
                text = track.artist,
                color = HunterTextSecondary,
                fontSize = 11.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = "Play",
            modifier = Modifier.size(24.dp),
            tint = Color.White
        )
    }
}
