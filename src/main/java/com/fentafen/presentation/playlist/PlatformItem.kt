/*
 * Draws one selectable platform chip in a lazy list and writes the tapped platform into the shared
 * selection state. The chip reads both MutableStates, so it recomposes when the selection or the
 * import flag changes.
 */
package com.fentafen.presentation.playlist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.theme.HunterSurfaceVariant

@Composable
fun LazyItemScope.PlatformItem(items: List<ImportPlatform>, index: Int, selectedPlatform: MutableState<ImportPlatform>, isImporting: MutableState<Boolean>) {
    val platform = items[index]
    // Selection is compared by id, not by equality of the objects, so a different instance with
    // the same id still shows as selected.
    val selected = selectedPlatform.value.id == platform.id
    // While an import runs, the chip ignores taps, so the selection cannot change mid-import.
    // Clipping comes before the background so the fill keeps the rounded corners.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) Color.White else HunterSurfaceVariant)
            .border(1.dp, if (selected) Color.White else Color.White.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .clickable(enabled = !isImporting.value) { selectedPlatform.value = platform }
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(platform.iconEmoji, fontSize = 12.sp)
            Spacer(Modifier.width(5.dp))
            // A selected chip inverts its colours: bold black text on the white fill, and medium
            // white text otherwise.
            Text(platform.name, color = if (selected) Color.Black else Color.White, fontSize = 11.5.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
        }
    }
}
