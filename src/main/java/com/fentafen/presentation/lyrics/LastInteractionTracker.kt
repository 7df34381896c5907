/*
 * Stamps the shared state with wall-clock milliseconds at the start of every gesture, so other
 * code can tell how recently the user touched the screen.
 */
package com.fentafen.presentation.lyrics

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class LastInteractionTracker(
    private val lastUserInteractionMs: MutableLongState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The Initial pass with requireUnconsumed false sees the down before children do, even
            // if already consumed, and leaves it unconsumed.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            lastUserInteractionMs.longValue = System.currentTimeMillis()
        }
    }
}
