/*
 * Renders one group of quick-pick tracks inside a lazy list item. The class stores every group.
 * Calling it with an index draws the group at that index as a fixed-width column of rows. Each row
 * shows artwork, a scrolling title, and a subtitle that joins the artist with a play-count string
 * looked up by track id. The single isLoading flag is shared by every row: it disables clicks and
 * the menu button, hides the artwork and turns on shimmer placeholders. Click handlers are wrapped
 * in objects kept with remember, keyed on the callback and the track.
 */
package com.fentafen.presentation.home

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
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
import com.fentafen.domain.model.Track
import com.fentafen.presentation.common.TrackArtwork
import com.fentafen.theme.HunterCard
import com.fentafen.theme.shimmerPlaceholder

/**
 * The instance is called like a function, once per lazy item, so index must lie within the bounds
 * of items.
 */
internal class QuickPicksItemContent(
    private val items: List<List<Track>>,
    private val playCounts: Map<String, String>,
    private val isLoading: Boolean,
    private val onTrackLongClick: ((Track) -> Unit)?,
    private val onTrackClick: (Track) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, and an empty inner list renders
        // an empty column.
        val tracks = items[index]

        // With 52dp rows spaced 12dp apart, a group of four tracks is 4*52 + 3*12 = 244dp tall
        // inside a fixed 280dp width.
        Column(
            modifier = Modifier.width(280.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            tracks.forEach { track ->
                // Resolve play count from map; a track without one shows no count
                val plays = playCounts[track.id]

                // The 52dp row height leaves 4dp around the 48dp artwork box, and enabled =
                // !isLoading blocks both click and long click during loading.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(52.dp)
                            .combinedClickable(
                                onClick =
                                    remember(onTrackClick, track) {
                                        TrackClickAction(onTrackClick, track)
                                    },
                                onLongClick =
                                    remember(isLoading, onTrackLongClick, track) {
                                        LoadingGuardedLongClick(isLoading, onTrackLongClick, track)
                                    },
                                enabled = !isLoading,
                            ),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // While loading, only the HunterCard background with shimmer is drawn, because
                    // the artwork is added only after loading ends.
                    Box(
                        modifier =
                            Modifier
                                .size(48.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(HunterCard)
                                .shimmerPlaceholder(isLoading),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        if (!isLoading) {
                            TrackArtwork(
                                trackId = track.id,
                                url = track.albumArtUrl,
                                contentDescription = track.title,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }

                    Spacer(modifier = Modifier.width(12.dp))

                    // weight(1f) gives the text the width left over after the 48dp box, the 12dp
                    // spacer and the menu button.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // A title wider than the space scrolls again and again through the
                        // marquee, and maxLines with softWrap false keep it on one line.
                        Text(
                            text = track.title,
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .basicMarquee(iterations = Int.MAX_VALUE)
                                    .shimmerPlaceholder(isLoading),
                            color = Color.White,
                            fontSize = 13.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                        // listOfNotNull drops a null part instead of printing it, so an artist "A"
                        // with plays "12K" reads "A • 12K".
                        Spacer(modifier = Modifier.height(2.dp))
                        // When a track has no entry in playCounts, the artist is shown alone.
                        Text(
                            text = listOfNotNull(track.artist, plays).joinToString(" • "),
                            modifier =
                                Modifier.fillMaxWidth().shimmerPlaceholder(isLoading),
                            color = Color.White.copy(alpha = 0.55f),
                            fontSize = 11.5.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                    }

                    // The button is enabled only when not loading and a long-click callback
                    // exists. Its wrapper is keyed without isLoading because enabled already
                    // covers the loading case.
                    IconButton(
                        onClick =
                            remember(onTrackLongClick, track) {
                                MenuLongClick(onTrackLongClick, track)
                            },
                        enabled = !isLoading && onTrackLongClick != null,
                        content = { MoreOptionsIcon(track)() },
                    )
                }
            }
        }
    }
}
