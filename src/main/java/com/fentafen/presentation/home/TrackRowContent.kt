/*
 * Draws one clickable track row for a lazy list, with artwork, a scrolling title, the artist and a
 * play icon. The row takes its track from items at index and passes that same track to
 * onTrackClick when tapped.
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

@Composable
internal fun LazyItemScope.TrackRowContent(
    items: List<Track>,
    onTrackClick: (Track) -> Unit,
    index: Int,
) {
    // Throws IndexOutOfBoundsException if index is outside items, so callers must pass an index
    // from the same list.
    val track = items[index]
    // Modifier order matters here: the first padding leaves a 16dp by 4dp margin outside the card,
    // clip comes before clickable so the ripple keeps the rounded corners, and the last 8dp
    // padding insets the content inside the card.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(HunterCard)
                .clickable { onTrackClick(track) }
                .padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 46dp square whose background shows wherever the artwork does not cover it.
        Box(
            Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(HunterSurfaceVariant),
        ) {
            // Crop fills the whole square and cuts off any part of the image that overflows.
            TrackArtwork(
                trackId = track.id,
                url = track.albumArtUrl,
                contentDescription = track.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        Spacer(Modifier.width(12.dp))
        // Weight gives the text column only the width left after the artwork box, spacer and icon,
        // so long text cannot push the icon out of the row.
        Column(modifier = Modifier.weight(1f)) {
            // The title stays on one line and scrolls sideways with no practical limit on repeats
            // when it is wider than the column.
            Text(
                text = track.title,
                modifier = Modifier.fillMaxWidth().basicMarquee(iterations = Int.MAX_VALUE),
                color = Color.White,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
            // The artist does not scroll; text too long for one line is cut with an ellipsis.
            Text(
                text = track.artist,
                color = HunterTextSecondary,
                fontSize = 11.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // This icon has no click handler of its own; tapping anywhere on the row triggers
        // onTrackClick.
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = "Play",
            modifier = Modifier.size(24.dp),
            tint = Color.White,
        )
    }
}
