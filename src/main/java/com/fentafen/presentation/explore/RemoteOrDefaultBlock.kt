/*
 * Runs a block on the IO dispatcher and returns default on any exception, but rethrows
 * cancellation so it still propagates.
 */
package com.fentafen.presentation.explore

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun <T> remoteOrDefault(default: T, block: suspend () -> T): T {
    return try {
        withContext(Dispatchers.IO) { block() }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        default
    }
}
