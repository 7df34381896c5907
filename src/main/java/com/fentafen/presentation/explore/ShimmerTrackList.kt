/*
 * Draws a loading placeholder shaped like a track list. Each row has a square artwork block and
 * two text bars of different widths, all under the shimmerPlaceholder effect. The hubs show it
 * while a list is loading and empty.
 */
package com.fentafen.presentation.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.fentafen.theme.HunterCard
import com.fentafen.theme.shimmerPlaceholder

/** Placeholder rows shown while a track list loads: [rows] rows of artwork and two text lines. */
@Composable
fun ShimmerTrackList(rows: Int = 6) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A rows value of zero or less draws no rows.
        repeat(rows) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The 52 dp rounded square matches the artwork frame of HubRow, so the list does
                // not jump when real rows replace the placeholder.
                Box(Modifier.size(52.dp).clip(RoundedCornerShape(8.dp)).background(HunterCard).shimmerPlaceholder(true))
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The text bars fill 70% and 40% of the text column's width, echoing a title
                    // line above a shorter subtitle.
                    Box(Modifier.fillMaxWidth(0.7f).height(12.dp).clip(RoundedCornerShape(4.dp)).shimmerPlaceholder(true))
                    Box(Modifier.fillMaxWidth(0.4f).height(10.dp).clip(RoundedCornerShape(4.dp)).shimmerPlaceholder(true))
                }
            }
        }
    }
}
