/*
 * Lays out a remote playlist's page as one lazy column. A header item holds back, cover, title,
 * subtitle and, when there are tracks, the song count, Play All and Shuffle. Below it comes a
 * loading shimmer or an error with retry, then one row per track. Every play action calls
 * onTrackClick with a track list and a start index.
 */
package com.fentafen.presentation.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.domain.model.Track
import com.fentafen.presentation.common.TrackArtwork
import com.fentafen.presentation.explore.ShimmerTrackList
import com.fentafen.theme.HunterBackground
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary

/**
 * A featured playlist opened from Home: its cover and title, Play All and Shuffle, and its tracks.
 */
@Composable
fun RemotePlaylistScreen(
    state: RemotePlaylistState,
    onBack: () -> Unit,
    onTrackClick: (List<Track>, Int) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no playlist in state the screen draws nothing, not even the back button.
    val playlist = state.playlist ?: return
    val tracks = state.tracks
    LazyColumn(
        modifier.fillMaxSize().background(HunterBackground).statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 110.dp),
    ) {
        // The header has the fixed key "top", so it keeps its identity as the loading and error
        // items appear and disappear below it.
        item("top") {
            Column(Modifier.fillMaxWidth().padding(8.dp)) {
                IconButton(onClick = onBack, content = ComposableSingletonsRemotePlaylistScreenKt.backIcon)
                Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TrackArtwork(playlist.id, playlist.thumbnailUrl, playlist.title, Modifier.size(120.dp).clip(RoundedCornerShape(12.dp)))
                    Spacer(Modifier.width(16.dp))
                    Column {
                        Text(playlist.title, color = HunterTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(playlist.subtitle, color = HunterTextSecondary, fontSize = 12.5.sp, maxLines = 2)
                        // The count line and the play buttons below hide when tracks is empty, so
                        // play never receives an empty list with index 0.
                        if (tracks.isNotEmpty()) Text("${tracks.size} songs", color = HunterTextSecondary, fontSize = 12.sp)
                    }
                }
                if (tracks.isNotEmpty()) {
                    Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Button(onClick = { onTrackClick(tracks, 0) }, content = ComposableSingletonsRemotePlaylistScreenKt.playAllButtonContent)
                        // Shuffle plays a shuffled copy from its first entry, so the first song is
                        // random and the order held in state is untouched.
                        OutlinedButton(onClick = { onTrackClick(tracks.shuffled(), 0) }, content = ComposableSingletonsRemotePlaylistScreenKt.shuffleButtonContent)
                    }
                }
            }
        }
        when {
            // Loading takes precedence over an error: when both are set, only the shimmer shows.
            // Tracks already in state still render below either item.
            state.isLoading -> item("loading") { ShimmerTrackList() }
            state.errorMessage != null -> item("error") {
                Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.errorMessage, color = HunterTextSecondary, fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = onRetry, content = ComposableSingletonsRemotePlaylistScreenKt.retryLabel)
                }
            }
        }
        // Rows have no key, so Compose keys them by position. A row's click finds its index with
        // indexOf, which returns the first equal element; when the list holds an equal track
        // earlier, playback starts at that earlier position.
        items(tracks.size, contentType = ItemContentTypeLookup(DefaultContentType, tracks)) { index ->
            TrackRowContent(tracks, { track -> onTrackClick(tracks, tracks.indexOf(track)) }, index)
        }
    }
}
