/*
 * Sets an equalizer slider value from a single tap, using the same height-to-range mapping as the
 * drag handler, so a tap and a drag at the same spot give the same value.
 */
package com.fentafen.presentation.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.ClosedFloatingPointRange

internal class VerticalEqualizerSliderTapHandler(
    private val enabled: Boolean,
    private val valueRange: ClosedFloatingPointRange<Float>,
    private val rangeSpan: Float,
    private val onValueChange: Function1<Float, Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!enabled) {
            return
        } else {
            detectTapGestures { tapOffset ->
                val height = size.height.toFloat()
                // A zero-height element is skipped, which avoids dividing by zero.
                if (height > 0f) {
                    // The top edge maps to the end of the range, the bottom edge to its start.
                    val progress = ((height - tapOffset.y) / height).coerceIn(0f, 1f)
                    // A tap at y 0 gives progress 1 and the range end; a tap below the element is
                    // clamped to progress 0 and the start.
                    onValueChange(valueRange.start + progress * rangeSpan)
                }
            }
        }

    }
}
