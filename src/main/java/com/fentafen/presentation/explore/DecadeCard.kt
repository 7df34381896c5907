/*
 * Defines the time machine's eras and draws one tappable card per era. Each DecadePreset supplies
 * four things: the large era label, a one-line title, a two-colour gradient, and a fixed search
 * phrase. A tap hands that phrase to onBrowseQuery and does nothing else, so the caller decides
 * what browsing means. The card keeps no state. It only reads the preset and reports taps, so eras
 * can be added to DECADES_TIME_MACHINE without touching DecadeCard, as long as each era string
 * stays unique.
 */
package com.fentafen.presentation.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One era of the time machine; a tap browses its fixed [query]. */
data class DecadePreset(
    val era: String,
    val title: String,
    val query: String,
    val colors: List<Color>,
)

/** The time machine's eras, oldest first. Each era appears once: it keys its card. */
val DECADES_TIME_MACHINE = listOf(
    DecadePreset("60s", "Soul, surf and the British invasion", "60s oldies soul hits", listOf(Color(0xFFF7971E), Color(0xFFFFD200))),
    DecadePreset("70s", "Disco floors and classic rock", "70s classic rock disco hits", listOf(Color(0xFFF3904F), Color(0xFF3B4371))),
    DecadePreset("80s", "Synths, neon and power ballads", "80s synth pop hits", listOf(Color(0xFFFF0844), Color(0xFFFFB199))),
    DecadePreset("90s", "Bollywood romance and unplugged", "90s hindi romantic hits", listOf(Color(0xFF8A2387), Color(0xFFE94057))),
    DecadePreset("2000s", "Pop anthems and indie rock", "2000s english pop hits", listOf(Color(0xFF1CB5E0), Color(0xFF000046))),
    DecadePreset("2010s", "Bhangra beats and club remixes", "2010s punjabi party hits", listOf(Color(0xFF11998E), Color(0xFF38EF7D))),
)

/**
 * The card for one era. A tap anywhere on it passes decade.query, for example "80s synth pop
 * hits", to onBrowseQuery.
 */
@Composable
fun DecadeCard(decade: DecadePreset, onBrowseQuery: (String) -> Unit) {
    /**
     * Modifier order sets the tap area. The outer 20 dp padding comes before clip and clickable,
     * so that margin is neither painted nor tappable. The inner 18/16 dp padding comes after
     * clickable, so it is inside the tap area. The gradient fades every colour of decade.colors to
     * 55% alpha.
     */
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.horizontalGradient(decade.colors.map { it.copy(alpha = 0.55f) }))
            .clickable { onBrowseQuery(decade.query) }
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 92 dp width lines up the titles on every card, whether the era reads "60s" or
        // "2010s".
        Text(
            text = decade.era,
            modifier = Modifier.width(92.dp),
            color = Color.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = (-0.8).sp,
        )
        // weight(1f) gives the text column all width left over after the era label, which pushes
        // the play icon to the end of the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(decade.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("Play the era", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
        }
        // The description names the era, for example "Play 80s", so screen readers can tell the
        // cards apart.
        Icon(Icons.Default.PlayArrow, contentDescription = "Play ${decade.era}", tint = Color.White)
    }
}
