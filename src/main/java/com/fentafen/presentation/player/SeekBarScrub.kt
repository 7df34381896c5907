package com.fentafen.presentation.player

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.ranges.coerceIn

/** Follows the finger along the bar, reporting fractions via [onScrub], committing the final fraction via [onCommit] on release. */
internal suspend fun AwaitPointerEventScope.seekBarScrub(
    onScrub: (Float) -> Unit,
    onCommit: (Float) -> Unit
) {
    // Starts even if a child already consumed the down, and consumes it so parents don't also
    // react.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    var fraction = fractionAt(down.position.x)
    onScrub(fraction)
    while (true) {
        // Track only our own finger: another pointer going down/up mustn't resolve the scrub
        // as if it were the one we started on.
        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
        fraction = fractionAt(change.position.x)
        change.consume()
        onScrub(fraction)
        // The release event is still reported through onScrub before committing.
        if (!change.pressed) break
    }
    // Also reached when our pointer leaves the event, committing the last known fraction.
    onCommit(fraction)
}

/**
 * Maps x to 0..1 of the bar width; x = 150 on a 300px bar gives 0.5. A zero-width bar yields 0.
 */
private fun AwaitPointerEventScope.fractionAt(x: Float): Float =
    if (size.width > 0) (x / size.width).coerceIn(0f, 1f) else 0f
