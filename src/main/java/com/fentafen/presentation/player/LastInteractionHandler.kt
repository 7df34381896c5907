/*
 * Writes the uptime of the start of each pointer gesture into shared Compose state and never
 * consumes or changes the gesture.
 */
package com.fentafen.presentation.player

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class LastInteractionHandler(
    private val lastInteractionMsState: MutableLongState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Listening on the Initial pass with requireUnconsumed = false means the down is still
            // seen when a child consumes it, so touches on inner controls also count.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // uptimeMillis is monotonic, so later differences against this value are not skewed by
            // wall-clock changes.
            setLastInteractionMs(lastInteractionMsState, SystemClock.uptimeMillis())
        }
    }
}
