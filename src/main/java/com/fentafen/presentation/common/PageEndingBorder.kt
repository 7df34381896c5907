/*
 * Draws a short, centred, rounded bar with 24 dp of space above and below. It ends a scrolling
 * page, and nothing is passed in.
 */
package com.fentafen.presentation.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.fentafen.theme.HunterBorder

/**
 * The short rule that closes a scrolling page after its last row.
 */
@Composable
fun PageEndingBorder() {
    Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
        // The bar is 56 by 3 dp. The clip comes before the background, so the fill gets the 2 dp
        // rounded ends.
        Box(Modifier.width(56.dp).height(3.dp).clip(RoundedCornerShape(2.dp)).background(HunterBorder))
    }
}
