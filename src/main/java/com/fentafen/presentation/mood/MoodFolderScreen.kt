/*
 * Builds a screen of songs for a mood, genre or free-text query. MoodFolder holds the search
 * queries and the header's look. forName either copies a catalog tile or wraps an unknown name as
 * its own single query. MoodFolderScreen loads the folder's songs once per folder through
 * loadMoodTracks and removes repeated ids. It then switches between placeholder rows, an
 * empty-state item and the song rows, while the header's buttons pass the loaded list to the
 * caller's callbacks. MoodShimmerRow draws a row of grey bars.
 */
package com.fentafen.presentation.mood

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.MusicRepository
import com.fentafen.presentation.explore.ExploreCatalog
import com.fentafen.theme.HunterBackground
import com.fentafen.theme.HunterCard
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary
import com.fentafen.theme.shimmerPlaceholder
import kotlinx.coroutines.coroutineScope

/** A folder of songs gathered from [queries]: a catalog genre or mood, or a browsed query. */
data class MoodFolder(
    val title: String,
    val subtitle: String,
    val emoji: String,
    val queries: List<String>,
    val colors: List<Color>,
) {
    companion object {
        /**
         * The folder of the ExploreCatalog tile titled [name] (its phrase, then its title with
         * "songs"); any other name is a query of its own, as a decade preset or a playlist passes.
         */
        fun forName(name: String): MoodFolder {
            // Matches on the exact title and takes the first hit. A catalog title gives two
            // queries: its phrase and "<title> songs". An unknown name, such as a decade label,
            // becomes a one-query folder with a fixed headphone emoji and a default two-stop
            // gradient.
            val item = ExploreCatalog.ALL_COMBINED.firstOrNull { it.title == name }
                ?: return MoodFolder(name, "Songs for \"$name\"", "🎧", listOf(name), listOf(Color(0xFF38BDF8), Color(0xFF6366F1)))
            return MoodFolder(
                title = item.title,
                subtitle = item.query,
                emoji = item.emoji,
                queries = listOf(item.query, "${item.title} songs"),
                colors = item.colors,
            )
        }
    }
}

/**
 * The songs of [folder], ranked: Play All and Shuffle play the list, the add button offers the
 * whole list to a playlist and each row's button its own song.
 */
@Composable
fun MoodFolderScreen(
    folder: MoodFolder,
    musicRepository: MusicRepository,
    onBack: () -> Unit,
    onTrackListClick: (List<Track>, Int) -> Unit,
    onAddToPlaylist: (Track) -> Unit,
    onAddAllToPlaylist: (List<Track>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both states are keyed on folder. Opening a different folder therefore starts again from an
    // empty list with isLoading true, instead of showing the previous songs.
    val tracks = remember(folder) { mutableStateOf<List<Track>>(emptyList()) }
    var isLoading by remember(folder) { mutableStateOf(true) }
    // Restarts when folder changes, cancelling any running load. coroutineScope does not return
    // until every child coroutine launched inside it has finished. distinctBy keeps the first
    // track of each id, so a song found by two queries appears once, at its first rank.
    LaunchedEffect(folder) {
        tracks.value = coroutineScope { loadMoodTracks(folder, musicRepository) }.distinctBy { it.id }
        // Set even when nothing came back, which moves the list to the empty-state item.
        isLoading = false
    }
    // Read once per composition; the buttons' lambdas capture this snapshot of the list.
    val items = tracks.value

    LazyColumn(
        modifier = modifier.fillMaxSize().background(HunterBackground),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        item("header") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(folder.colors.map { it.copy(alpha = 0.45f) } + HunterBackground))
                    .statusBarsPadding()
                    .padding(start = 8.dp, end = 20.dp, bottom = 16.dp),
            ) {
                IconButton(onClick = onBack, content = ComposableSingletonsMoodFolderScreenKt.backIcon)
                Column(modifier = Modifier.padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(folder.emoji, fontSize = 40.sp)
                    Text(folder.title, color = HunterTextPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    Text(folder.subtitle, color = HunterTextSecondary, fontSize = 13.sp)
                    // Counts songs after duplicates were removed.
                    Text(
                        text = if (isLoading) "Loading…" else "${items.size} songs",
                        color = HunterTextHint,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Play All, Shuffle and add-all are disabled while the list is empty,
                        // which covers the whole loading phase.
                        Button(
                            onClick = { onTrackListClick(items, 0) },
                            enabled = items.isNotEmpty(),
                            colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                            content = ComposableSingletonsMoodFolderScreenKt.playAllButtonContent,
                        )
                        // Plays a shuffled copy from its first song; the ranked order on screen is
                        // unchanged.
                        OutlinedButton(
                            onClick = { onTrackListClick(items.shuffled(), 0) },
                            enabled = items.isNotEmpty(),
                            content = ComposableSingletonsMoodFolderScreenKt.shuffleButtonContent,
                        )
                        IconButton(
                            onClick = { onAddAllToPlaylist(items) },
                            enabled = items.isNotEmpty(),
                            content = ComposableSingletonsMoodFolderScreenKt.addToPlaylistIcon,
                        )
                    }
                }
            }
        }
        when {
            // Eight placeholder rows stand in for songs until loading ends; this branch wins over
            // the empty check.
            isLoading -> items(count = 8, itemContent = ComposableSingletonsMoodFolderScreenKt.shimmerPlaceholderItem)
            // Reached only after loading, when no song was found.
            items.isEmpty() -> item("empty", content = ComposableSingletonsMoodFolderScreenKt.loadFailedItem)
            else -> items(
                count = items.size,
                key = IndexedItemKey({ index, track -> "${(track as Track).id}_$index" }, items),
                contentType = IndexedItemContentType(items),
            ) { position ->
                MoodFolderItemContent(items, onTrackListClick, tracks, onAddToPlaylist)(this, position)
            }
        }
        // Appended after the header and after whichever branch above was shown.
        item("end", content = ComposableSingletonsMoodFolderScreenKt.pageEndingBorderItem)
    }
}

/** A placeholder row in the shape of MoodFolderItemContent, shown while the folder loads. */
@Composable
fun MoodShimmerRow() {
    // A 30 dp lead, a 48 dp rounded square and two bars at 65% and 40% of the remaining width
    // mimic a song row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.width(30.dp))
        Box(Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(HunterCard).shimmerPlaceholder(true))
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.fillMaxWidth(0.65f).height(12.dp).clip(RoundedCornerShape(4.dp)).shimmerPlaceholder(true))
            Box(Modifier.fillMaxWidth(0.4f).height(10.dp).clip(RoundedCornerShape(4.dp)).shimmerPlaceholder(true))
        }
    }
}
