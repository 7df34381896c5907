/*
 * Draws one mood shelf as a header row above a horizontal lazy row of track tiles. The header's
 * text column takes the width the Show All button leaves, the button runs onShelfAction, and every
 * tile is built from the same track list and onTrackClick.
 */
package com.fentafen.presentation.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.domain.model.Track
import com.fentafen.theme.HunterTextSecondary

/**
 * One mood shelf: its title and subtitle, "Show All" for the whole mood, and a row of its tracks.
 */
@Composable
internal fun MoodShelfPanel(
    shelf: HomeMoodShelf,
    onShelfAction: () -> Unit,
    onTrackClick: (Track) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column only the width left after the button, so the button
            // keeps its own size at the end of the row.
            Column(Modifier.weight(1f)) {
                Text(shelf.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(shelf.subtitle, color = HunterTextSecondary, fontSize = 12.sp)
            }
            TextButton(onClick = onShelfAction, content = ComposableSingletonsHomeScreenKt.showAllLabel)
        }
        // Read once, so the count, key, content type and tiles all index the same list in a
        // composition.
        val tracks = shelf.tracks
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The key lambda reads each track's id. Compose requires lazy keys to be unique, so a
            // shelf must not hold two tracks with the same id.
            items(
                count = tracks.size,
                key = ItemKeyLambda({ (it as Track).id }, tracks),
                contentType = ItemContentTypeAt(DefaultContentType, tracks),
            ) { index -> MoodShelfTrackTile(tracks, onTrackClick)(this, index) }
        }
    }
}
