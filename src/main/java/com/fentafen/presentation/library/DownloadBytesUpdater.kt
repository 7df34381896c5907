/*
 * Suspending action that measures downloaded bytes on the IO dispatcher and then stores the total
 * in a Compose long state.
 */
package com.fentafen.presentation.library

import android.content.Context
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DownloadBytesUpdater(
    private val context: Context,
    private val realDownloadBytes: MutableLongState
) : suspend () -> Unit {
    override suspend fun invoke() {
        val bytes = withContext(Dispatchers.IO) {
            DownloadSizeCalculator(context).calculate()
        }
        // Runs after withContext returns, back on the caller's dispatcher.
        realDownloadBytes.longValue = bytes
    }
}
