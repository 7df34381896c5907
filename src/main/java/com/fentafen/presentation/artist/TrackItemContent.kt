/*
 * Draws one ranked entry of a lazy track list from items[index]. Both the whole row and the
 * trailing play icon start playback of visibleTracks at index. Each click target gets its own
 * handler object, TrackRowClick or TrackActionClick, holding the same three values, so both paths
 * call onTrackListClick identically. The LazyItemScope receiver means it is called from inside a
 * lazy list item.
 */
package com.fentafen.presentation.artist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.fentafen.domain.model.Track
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterSurfaceVariant
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary

// Ranked track row: position, artwork, title and artist, and a play button.
@Composable
internal fun LazyItemScope.TrackItemContent(
    items: List<Track>,
    onTrackListClick: (List<Track>, Int) -> Unit,
    visibleTracks: List<Track>,
    index: Int
) {
    // The index picks the drawn track from items and the start position in visibleTracks, so both
    // lists need the same order for the played track to match the shown one. An index outside
    // items throws.
    val track: Track = items[index]
    val onPlayTrack =
        TrackRowClick(onTrackListClick, visibleTracks, index)
    // clickable is applied before padding, so the tap area includes the 20dp and 8dp insets.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(onClick = onPlayTrack)
            .padding(
                horizontal = 20.dp,
                vertical = 8.dp
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The rank is one-based, and the top three are accented: index 0 shows 1 in HunterAccent,
        // and index 3 shows 4 in HunterTextHint.
        Text(
            text = "${index + 1}",
            fontSize = 14.sp,
            color = if (index < 3) HunterAccent else HunterTextHint,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.width(26.dp)
        )
        // The artwork is decorative and has no description. Clipping before background rounds the
        // fill that shows behind the image.
        AsyncImage(
            model = track.albumArtUrl,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(50.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(HunterSurfaceVariant)
        )
        Spacer(modifier = Modifier.width(14.dp))
        // Weight 1 gives the text column all remaining width, which pushes the play button to the
        // row's end. Long titles and artist names are cut to one line with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = track.title,
                fontSize = 15.sp,
                color = HunterTextPrimary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = track.artist,
                fontSize = 12.sp,
                color = HunterTextSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        val onPlayTrackAction =
            TrackActionClick(onTrackListClick, visibleTracks, index)
        IconButton(onClick = onPlayTrackAction) {
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = "Jouer",
                tint = HunterAccent
            )
        }
    }
}
