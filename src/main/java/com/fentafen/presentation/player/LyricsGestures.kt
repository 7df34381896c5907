/*
 * Turns drags into one-shot swipe callbacks for the player and lyrics views. Each modifier sums a
 * drag's movement on both axes, then passes the totals to a pure check that requires enough
 * travel, mostly along one axis, in the wanted direction. Totals reset at drag start, end and
 * cancel, and callbacks are read through updated state so the newest lambdas fire without
 * restarting detection.
 */
package com.fentafen.presentation.player

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.abs

internal fun isLyricsSwipe(
    x: Float,
    y: Float,
    threshold: Float,
    direction: LyricsSwipeDirection
): Boolean {
    // Non-finite totals or a non-positive threshold never count as a swipe.
    if (!x.isFinite() || !y.isFinite() || threshold <= 0f) return false
    // With threshold 56 and UP, y = -80 passes when x = 40 (80 > 60) but fails when x = 60 (80 ≤
    // 90).
    if (abs(y) < threshold || abs(y) <= abs(x) * 1.5f) return false
    return if (direction == LyricsSwipeDirection.UP) y < 0f else y > 0f
}

internal fun isPlayerHorizontalSwipe(
    x: Float,
    y: Float,
    threshold: Float,
    direction: PlayerSwipeDirection
): Boolean {
    if (!x.isFinite() || !y.isFinite() || threshold <= 0f) return false
    // Same rule as the lyrics check with the axes swapped; only the sign of x picks LEFT or RIGHT.
    if (abs(x) < threshold || abs(x) <= abs(y) * 1.5f) return false
    return if (direction == PlayerSwipeDirection.LEFT) x < 0f else x > 0f
}

@Composable
internal fun Modifier.lyricsSwipe(
    direction: LyricsSwipeDirection,
    onSwipe: () -> Unit
): Modifier {
    val density = LocalDensity.current
    val threshold = with(density) {
        // Down swipes need 32 dp of travel and up swipes 56 dp, converted to pixels for the
        // current density.
        if (direction == LyricsSwipeDirection.DOWN) 32.dp.toPx() else 56.dp.toPx()
    }
    val currentOnSwipe = rememberUpdatedState(onSwipe)
    // The state holder is the same object across recompositions, so only threshold or direction
    // rebuild the handler.
    val pointerHandler = remember(threshold, direction, currentOnSwipe) {
        PointerInputEventHandler {
            var totalX = 0f
            var totalY = 0f
            // The detector reports vertical movement as dragAmount, so horizontal drift is taken
            // from each change's position to feed the 1.5 ratio test.
            detectVerticalDragGestures(
                onDragStart = {
                    totalX = 0f
                    totalY = 0f
                },
                onDragEnd = {
                    if (isLyricsSwipe(totalX, totalY, threshold, direction)) {
                        currentOnSwipe.value()
                    }
                    totalX = 0f
                    totalY = 0f
                },
                onDragCancel = {
                    totalX = 0f
                    totalY = 0f
                },
                onVerticalDrag = { change, dragAmount ->
                    totalX += change.positionChange().x
                    totalY += dragAmount
                }
            )
        }
    }
    // These keys restart the pointer coroutine, dropping any drag in progress, when direction,
    // threshold or handler change.
    return pointerInput(direction, threshold, pointerHandler)
}

@Composable
internal fun Modifier.playerSwipe(
    onLeft: (() -> Unit)? = null,
    onRight: (() -> Unit)? = null
): Modifier {
    val density = LocalDensity.current
    val threshold = with(density) { 56.dp.toPx() }
    val currentLeft = rememberUpdatedState(onLeft)
    val currentRight = rememberUpdatedState(onRight)
    val pointerHandler = remember(threshold, currentLeft, currentRight) {
        PointerInputEventHandler {
            var totalX = 0f
            var totalY = 0f
            detectHorizontalDragGestures(
                onDragStart = {
                    totalX = 0f
                    totalY = 0f
                },
                onDragEnd = {
                    when {
                        // The two checks need opposite signs of x, so at most one callback runs; a
                        // null callback makes the swipe do nothing.
                        isPlayerHorizontalSwipe(
                            totalX,
                            totalY,
                            threshold,
                            PlayerSwipeDirection.LEFT
                        ) -> currentLeft.value?.invoke()
                        isPlayerHorizontalSwipe(
                            totalX,
                            totalY,
                            threshold,
                            PlayerSwipeDirection.RIGHT
                        ) -> currentRight.value?.invoke()
                    }
                    totalX = 0f
                    totalY = 0f
                },
                onDragCancel = {
                    totalX = 0f
                    totalY = 0f
                },
                onHorizontalDrag = { change, dragAmount ->
                    totalX += dragAmount
                    totalY += change.positionChange().y
                }
            )
        }
    }
    return pointerInput(threshold, pointerHandler)
}
