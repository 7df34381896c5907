/*
 * Draws one square trending-track card in a lazy list, with artwork above a scrolling title and an
 * artist line. The list, play counts, loading flag and click handler are fixed when the object is
 * built. Each invoke reads the track at the given index, so the index must lie within items. While
 * isLoading is true the card ignores clicks and skips the artwork, and the shimmer placeholder
 * covers the box and both texts. The play-count label is looked up by track id and joined after
 * the artist.
 */
package com.fentafen.presentation.home

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.fentafen.theme.shimmerPlaceholder

internal class TrendingForYouItem(
    private val items: List<Track>,
    private val playCounts: Map<String, String>,
    private val isLoading: Boolean,
    private val onTrackClick: (Track) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // Tracks with no entry in playCounts show the artist alone rather than a made-up count.
        val playCountLabel = playCounts[track.id]
        // One 135 dp value sets both the column width and the artwork side, so the texts below
        // never get wider than the artwork.
        val cardSize = 135.dp
        Column(
            modifier = Modifier
                .width(cardSize)
                .clickable(enabled = !isLoading, onClick = { onTrackClick(track) }),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The clip comes before the background and the shimmer, so both are drawn inside the 6
            // dp rounded corners.
            Box(
                modifier = Modifier
                    .size(cardSize)
                    .clip(RoundedCornerShape(6.dp))
                    .background(HunterCard)
                    .shimmerPlaceholder(isLoading),
                contentAlignment = Alignment.TopStart
            ) {
                // Artwork is only composed once loading ends, so placeholder cards show the
                // shimmer over the plain card colour.
                if (!isLoading) {
                    TrackArtwork(
                        trackId = track.id,
                        url = track.albumArtUrl,
                        contentDescription = track.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }

            }
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = track.title,
                modifier = Modifier.fillMaxWidth().basicMarquee(iterations = Int.MAX_VALUE).shimmerPlaceholder(isLoading),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            Text(
                text = listOfNotNull(track.artist, playCountLabel).joinToString(" • "),
                modifier = Modifier.shimmerPlaceholder(isLoading),
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
