/*
 * Renders one lyric line as an item in a lazy list and highlights it when lyrics are synced and
 * its index equals the shared active index. An animated emphasis value sets how faded the text is,
 * based on where the line sits relative to the active one. The active line instead gets the accent
 * color, larger bold type and a left accent bar drawn behind the text. Synced lines with a
 * positive timestamp are clickable and pass that timestamp to onSeek.
 */
package com.fentafen.presentation.player

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.domain.model.LyricLine
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterTextPrimary
import kotlin.ranges.coerceAtLeast

@Composable
fun LazyItemScope.InlineLyricsItem(
    index: Int,
    items: List<LyricLine>,
    isSynced: Boolean,
    onSeek: (Long) -> Unit,
    activeIndex: MutableIntState
) {
    val line = items[index]
    // Without sync no line is active, whatever activeIndex holds.
    val isActive = isSynced && index == activeIndex.intValue
    
    // Animate the line's emphasis, which drives the text alpha
    val targetWeight = if (isActive) FontWeight.Bold else FontWeight.Normal
    val emphasis by animateFloatAsState(
        targetValue = when {
            isActive -> 1f
            isSynced && index < activeIndex.intValue -> 0.4f
            isSynced -> 0.62f
            else -> 0.86f
        },
        animationSpec = tween(durationMillis = 220),
        label = "inlineLyricEmphasis"
    )

    val modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(10.dp))
        .then(
            if (isSynced && line.timestampMs > 0) {
                // A timestamp of zero or less leaves the line unclickable, so tapping it never
                // seeks.
                Modifier.clickable { onSeek(line.timestampMs) }
            } else {
                Modifier
            }
        )
        .drawBehind {
            // Vertical accent bar at the left edge of the active line
            if (isActive) {
                val stripeWidth = 2.5.dp.toPx()
                val inset = 5.dp.toPx()
                // The bar is inset 5 dp at top and bottom, so on a line shorter than 10 dp its
                // height is clamped to zero rather than going negative.
                drawRoundRect(
                    color = HunterAccent,
                    topLeft = Offset(0f, inset),
                    size = Size(stripeWidth, (size.height - inset * 2).coerceAtLeast(0f)),
                    cornerRadius = CornerRadius(stripeWidth / 2)
                )
            }
        }

    // Emphasis reaches the text only through the alpha of the inactive color, so the active line
    // ignores it and stays solid accent.
    Text(
        text = line.words,
        modifier = modifier
            .padding(start = 9.dp, top = 3.dp, end = 2.dp, bottom = 3.dp),
        color = if (isActive) HunterAccent else HunterTextPrimary.copy(alpha = emphasis),
        fontSize = if (isActive) 15.sp else 13.sp,
        fontWeight = targetWeight,
        textAlign = TextAlign.Start,
        lineHeight = if (isActive) 20.sp else 18.sp,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis
    )
}
