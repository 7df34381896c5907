/*
 * Shows one Home category full screen: a header drawn on a vertical gradient of the category's
 * colors, then either a two-column grid of playlists or a lazy list of tracks. The state's list,
 * isLoading, errorMessage and reachedLimit decide what fills the list. That means placeholders
 * while the first page loads, a full error with retry when nothing came, the rows, and a footer
 * that shows progress, an error or a button that calls onLoadMore. Track rows pass the whole list
 * and their index to onTrackClick.
 */
package com.fentafen.presentation.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.domain.model.Track
import com.fentafen.presentation.common.TrackArtwork
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterBackground
import com.fentafen.theme.HunterCard
import com.fentafen.theme.HunterTextSecondary

/**
 * The "see all" page of one Home category: its tracks (numbered when ranked) or its playlists,
 * Play All and Shuffle, and a button that loads the next rotation of the category's searches.
 */
@Composable
fun SeeAllCategoryView(
    category: SeeAllCategory,
    state: HomeCategoryState,
    playCounts: Map<String, String>,
    onBack: () -> Unit,
    onTrackClick: (List<Track>, Int) -> Unit,
    onTrackLongClick: (Track) -> Unit,
    onPlaylistClick: (HomePlaylistItem) -> Unit,
    onLoadMore: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once, so the header buttons and the rows below act on the same list in one composition.
    val tracks = state.tracks
    Column(modifier.fillMaxSize().background(HunterBackground)) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(category.gradient))
                .statusBarsPadding()
                .padding(8.dp),
        ) {
            IconButton(onClick = onBack, content = ComposableSingletonsSeeAllCategoryViewKt.backIcon)
            Text("${category.emoji} ${category.title}", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp))
            Text(category.subtitle, color = HunterTextSecondary, fontSize = 12.5.sp, modifier = Modifier.padding(8.dp))
            // Play All and Shuffle show only for track categories that already have tracks, so
            // neither can start an empty list.
            if (!category.isPlaylists && tracks.isNotEmpty()) {
                Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Button(
                        onClick = { onTrackClick(tracks, 0) },
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                        content = ComposableSingletonsSeeAllCategoryViewKt.playAllButtonContent,
                    )
                    OutlinedButton(
                        onClick = { onTrackClick(tracks.shuffled(), 0) },
                        content = ComposableSingletonsSeeAllCategoryViewKt.shuffleButtonContent,
                    )
                }
            }
        }
        // Playlist categories hand the rest of the screen to PlaylistGrid and leave the Column
        // lambda, so no track list is built; the gradient header above still shows.
        if (category.isPlaylists) {
            PlaylistGrid(state, onPlaylistClick, onLoadMore)
            return@Column
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The ten placeholder rows appear only while nothing has loaded. Once tracks exist,
            // later loads show the footer spinner instead.
            if (tracks.isEmpty() && state.isLoading) {
                items(10, itemContent = ComposableSingletonsSeeAllCategoryViewKt.categoryPlaceholderItem)
            }
            // The full error shows only when no tracks exist and loading has stopped. Its button
            // calls onLoadMore, the same call the footer uses, so retrying and loading more share
            // one path.
            if (tracks.isEmpty() && !state.isLoading && state.errorMessage != null) {
                item("error") {
                    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(state.errorMessage, color = HunterTextSecondary, fontSize = 13.sp)
                        Button(onClick = onLoadMore, content = ComposableSingletonsSeeAllCategoryViewKt.errorRetryText)
                    }
                }
            }
            // The content type lookup returns null for every track, so all rows share one type.
            // The rank counts from 1 by position only for ranked categories: index 0 shows 1,
            // index 9 shows 10. plays is looked up by track id and is null when playCounts has no
            // entry. The click action is remembered per list and index, so it is rebuilt when
            // either changes.
            items(tracks.size, contentType = SeeAllContentTypeAt(LivePerformancesShelfNullContentType, tracks)) { index ->
                val track = tracks[index]
                SeeAllTrackRow(
                    rank = if (category.isRanked) index + 1 else null,
                    track = track,
                    plays = playCounts[track.id],
                    onClick = remember(tracks, index) { TrendingTrackClickAction({ onTrackClick(tracks, index) }, track) },
                    onOptions = { onTrackLongClick(track) },
                )
            }
            // The footer appears only after some tracks exist. Its cases are tried in order: a
            // spinner while loading, then the error with retry, then a load-more button until
            // reachedLimit. At the limit with no error and no loading the footer box is empty.
            if (tracks.isNotEmpty()) {
                item("footer") {
                    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                        when {
                            state.isLoading -> CircularProgressIndicator(Modifier.size(24.dp), color = HunterAccent, strokeWidth = 2.dp)
                            state.errorMessage != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(state.errorMessage, color = HunterTextSecondary, fontSize = 12.sp)
                                TextButton(onClick = onLoadMore, content = ComposableSingletonsSeeAllCategoryViewKt.footerRetryText)
                            }
                            !state.reachedLimit -> TextButton(onClick = onLoadMore, content = ComposableSingletonsSeeAllCategoryViewKt.reloadRetryText)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out playlists two to a row, each as a card that opens through onPlaylistClick. After the
 * cards, one full-width cell shows a spinner while loading or, when not loading, the error with a
 * retry that calls onRetry. Unlike the track list, the grid has no placeholders and no load-more
 * button.
 */
@Composable
private fun PlaylistGrid(state: HomeCategoryState, onPlaylistClick: (HomePlaylistItem) -> Unit, onRetry: () -> Unit) {
    val playlists = state.playlists
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Each card spans one of the two fixed columns; the status cells below use maxLineSpan to
        // take the whole row.
        items(
            playlists.size,
            span = ItemSpanAt({ _, _ -> GridItemSpan(1) }, playlists),
            contentType = PlaylistGridContentTypeAt(DefaultItemContentType, playlists),
        ) { index ->
            val playlist = playlists[index]
            // The click action is remembered per playlist, so it is rebuilt only when that
            // playlist changes.
            PlaylistCard(playlist, remember(playlist) { PlaylistClick(onPlaylistClick, playlist) }, Modifier.fillMaxWidth())
        }
        if (state.isLoading) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(24.dp), color = HunterAccent, strokeWidth = 2.dp)
                }
            }
        } else if (state.errorMessage != null) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.errorMessage, color = HunterTextSecondary, fontSize = 13.sp)
                    TextButton(onClick = onRetry, content = ComposableSingletonsSeeAllCategoryViewKt.playlistRetryText)
                }
            }
        }
    }
}

/**
 * Draws one 64 dp card row: the rank when given, the artwork, the title over a second line, and an
 * options button. A click anywhere on the row runs onClick, and the options button runs onOptions.
 */
@Composable
private fun SeeAllTrackRow(rank: Int?, track: Track, plays: String?, onClick: () -> Unit, onOptions: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(64.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(HunterCard)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a rank no 32 dp slot is reserved, so unranked rows begin with the artwork.
        if (rank != null) {
            Text("$rank", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(32.dp))
        }
        TrackArtwork(track.id, track.albumArtUrl, track.title, Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(track.title, color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Joins the artist and plays with a bullet and drops plays when null: artist "A" with
            // plays "P" reads "A • P", and with no plays just "A".
            Text(
                listOfNotNull(track.artist, plays).joinToString(" • "),
                color = HunterTextSecondary, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        IconButton(onClick = onOptions, content = ComposableSingletonsSeeAllCategoryViewKt.moreOptionsIcon)
    }
}
