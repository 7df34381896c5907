/*
 * After about 2.1 seconds, resets a nonzero exit timestamp to zero; a zero value skips the wait.
 */
package com.fentafen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearExitArmedAfterDelay(exitArmedAt: MutableState<Long>) {
    if (exitArmedAt.value != 0L) {
        delay(2_100L)
        exitArmedAt.value = 0L
    }
}
