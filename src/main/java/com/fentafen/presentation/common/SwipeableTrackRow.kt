/*
 * Wraps a track row so horizontal drags slide its content sideways over a colored action hint, and
 * runs one of two callbacks when a drag ends past a fixed distance. Drag events move one shared
 * Animatable offset. The hint layer reads its sign to pick color, icon and side, and the
 * foreground reads it as its horizontal shift. On release the offset is checked against the
 * threshold and then sprung back to zero.
 */
package com.fentafen.presentation.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.fentafen.domain.model.Track
import com.fentafen.theme.HunterBackground
import com.fentafen.theme.HunterBrand
import com.fentafen.theme.HunterLiked

import kotlinx.coroutines.launch

@Composable
fun SwipeableTrackRow(
    track: Track,
    onSwipeLeft: () -> Unit,
    onSwipeRight: () -> Unit,
    content: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Horizontal displacement in pixels, remembered across recompositions; reading its value
    // during composition makes the row recompose as it changes.
    val offsetX = remember { Animatable(0f) }
    // Raw pixels, not dp, so the physical drag distance needed varies with screen density.
    val threshold = 120f

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(track.id) {
                detectHorizontalDragGestures(
                    onDragEnd = {
                        scope.launch {
                            val current = offsetX.value
                            // Callbacks run before the spring-back; an offset of -150 is below
                            // -120 and calls onSwipeLeft, while anything from -120 to 120
                            // inclusive calls neither.
                            when {
                                current < -threshold -> onSwipeLeft()
                                current > threshold -> onSwipeRight()
                            }
                            offsetX.animateTo(
                                0f,
                                spring(dampingRatio = 0.8f)
                            )
                        }
                    },
                    onHorizontalDrag = { change, dragAmount ->
                        change.consume()
                        scope.launch {
                            // Deltas accumulate with no animation, so drags of +30 then +40 from
                            // rest give an offset of 70.
                            offsetX.snapTo(offsetX.value + dragAmount)
                        }
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Background action hint
        val revealed = offsetX.value > 0f || offsetX.value < 0f
        // A positive offset shows a brand-tinted queue icon at the start edge, and a negative one
        // shows a delete icon at the end edge.
        if (revealed) {
            val isRight = offsetX.value > 0f
            val bgColor = if (isRight) HunterBrand.copy(alpha = 0.15f) else HunterLiked.copy(alpha = 0.15f)
            val icon = if (isRight) Icons.Filled.QueueMusic else Icons.Filled.Delete
            val iconTint = if (isRight) HunterBrand else HunterLiked

            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(bgColor)
                    .padding(horizontal = 24.dp),
                contentAlignment = if (isRight) Alignment.CenterStart else Alignment.CenterEnd
            ) {
                Icon(icon, null, modifier = Modifier.size(24.dp), tint = iconTint)
            }
        }

        // Foreground content
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.value.toInt(), 0) }
                .background(HunterBackground)
        ) {
            // The opaque background hides the hint except where the offset slides this layer
            // aside.
            content()
        }
    }
}
