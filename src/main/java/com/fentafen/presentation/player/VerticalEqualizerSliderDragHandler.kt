/*
 * Turns vertical drags on an equalizer slider into values in a range. The pointer's height within
 * the element maps linearly from valueRange.start at the bottom to start plus rangeSpan at the
 * top. A drag in progress is flagged through the shared isDragging state, set when a drag starts
 * and cleared when it ends or is cancelled.
 */
package com.fentafen.presentation.player

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.ClosedFloatingPointRange

internal class VerticalEqualizerSliderDragHandler(
    private val enabled: Boolean,
    private val isDragging: MutableState<Boolean>,
    private val valueRange: ClosedFloatingPointRange<Float>,
    private val rangeSpan: Float,
    private val onValueChange: Function1<Float, Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // enabled is fixed when the handler is built; when it is false, no drag detection is
        // installed and isDragging is never changed.
        if (!enabled) {
            return
        } else {
            // Each drag event is consumed, so enclosing gesture handlers do not also act on it.
            detectVerticalDragGestures(
                onDragStart = {
                    isDragging.value = true
                },
                onDragEnd = {
                    isDragging.value = false
                },
                onDragCancel = {
                    isDragging.value = false
                },
                onVerticalDrag = { change, dragAmount ->
                    change.consume()
                    val height = size.height.toFloat()
                    if (height > 0f) {
                        // The top edge maps to the end of the range, the bottom edge to its start.
                        val progress = ((height - change.position.y) / height).coerceIn(0f, 1f)
                        // With height 200, pointer y 50, start -12 and rangeSpan 24, progress is
                        // 0.75 and the value is 6; the value follows the absolute pointer
                        // position, not the summed drag amounts.
                        onValueChange(valueRange.start + progress * rangeSpan)
                    }
                },
            )
        }

    }
}
