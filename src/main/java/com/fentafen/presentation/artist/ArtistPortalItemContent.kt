/*
 * Turns each (name, tracks) pair into one card in a lazy list. Each card is a fixed-width
 * clickable card with a cover image, the name and a song count. The card's click handler comes
 * from AlbumPlayClick, built from onTrackListClick and that card's own tracks. The cover is the
 * albumArtUrl of the first track whose URL is not null or blank. When no track has one, the image
 * model is null over the HunterSurfaceVariant background.
 */
package com.fentafen.presentation.artist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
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
import com.fentafen.theme.HunterSurface
import com.fentafen.theme.HunterSurfaceVariant
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary

/**
 * As a LazyListScope extension, this must be called inside a LazyRow or LazyColumn content block.
 * No key is passed, so cards are identified by their position in items.
 */
internal fun LazyListScope.ArtistPortalItemContent(
    items: List<Pair<String, List<Track>>>,
    onTrackListClick: (tracks: List<Track>, startIndex: Int) -> Unit
) {
    // Each Pair is destructured into name and tracks. Duplicate names still give separate cards.
    items(items = items) { (name, tracks) ->
        Column(
            modifier = Modifier
                .width(128.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(HunterSurface)
                .border(1.dp, Color.White.copy(alpha = 0.05f), RoundedCornerShape(14.dp))
                .clickable(onClick = AlbumPlayClick(onTrackListClick, tracks))
                .padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Cover art comes from the first track that actually has one
            AsyncImage(
                model = tracks.firstOrNull { !it.albumArtUrl.isNullOrBlank() }?.albumArtUrl,
                contentDescription = name,
                modifier = Modifier
                    .size(112.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(HunterSurfaceVariant),
                contentScale = ContentScale.Crop
            )
            // The card is 128 dp wide with 8 dp padding on each side, leaving 112 dp of content
            // width, the same as the cover size.
            Spacer(modifier = Modifier.height(6.dp))
            // fillMaxWidth with one line and an ellipsis cuts long names at that 112 dp width.
            Text(
                text = name,
                color = HunterTextPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth()
            )
            // The count is tracks.size as it is, so three tracks read "3 songs" and an empty list
            // reads "0 songs".
            Text(
                text = "${tracks.size} songs",
                color = HunterTextSecondary,
                fontSize = 10.5.sp
            )
        }
    }
}
