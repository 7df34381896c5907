package com.fentafen.theme

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Click without a ripple: the element shrinks to [pressedScale] while pressed and springs back on
 * release.
 */
fun Modifier.pressScaleClick(pressedScale: Float, onClick: () -> Unit): Modifier = composed {
    // The same source drives the pressed state and the clickable, so the scale follows this
    // element's own presses.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) pressedScale else 1f, label = "nClickScale")
    // Scaling in the layer leaves the layout size alone, so neighbours don't move.
    graphicsLayer {
        scaleX = scale
        scaleY = scale
    }.clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}

/**
 * While [visible], hides the content behind a card-coloured block with a light band sweeping
 * across it; backgrounds set before this modifier still show around it.
 */
fun Modifier.shimmerPlaceholder(visible: Boolean): Modifier = if (!visible) this else composed {
    // Runs from 0 to 1 every 1100 ms at constant speed, then restarts.
    val progress by rememberInfiniteTransition(label = "shimmer").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing)),
        label = "shimmerProgress",
    )
    drawWithContent {
        // drawContent is never called, so the real content stays hidden.
        drawRect(HunterCard)
        // The band starts one width left of the element and ends one width right of it.
        val start = (progress * 2f - 1f) * size.width
        // At progress 0.25 on a 200 px element, the band spans x = -100 to 100.
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(Color.Transparent, Color.White.copy(alpha = 0.08f), Color.Transparent),
                start = Offset(start, 0f),
                end = Offset(start + size.width, size.height),
            ),
        )
    }
}
