package com.fentafen.core.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The focused screen, and whether its loads still hold the network ahead of background work. */
data class NetworkFocus(
    val screen: ScreenFocus,
    val foreground: Boolean,
)

/**
 * Decides when background network work (artwork warm-up, stream prefetch, lyrics lookups) steps
 * aside. A screen that comes into focus gets the network to itself for a short window while it
 * loads; every change is published on [currentFocus], so waiters resume as soon as it ends.
 */
object NetworkFocusManager {
    private const val FOREGROUND_WINDOW_MS = 1_500L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val focus = MutableStateFlow(NetworkFocus(ScreenFocus.HOME, foreground = false))
    private var windowJob: Job? = null

    val currentFocus: StateFlow<NetworkFocus> = focus.asStateFlow()

    /** Setting the screen that already has the focus changes nothing and opens no new window. */
    @Synchronized
    fun setScreenFocus(screen: ScreenFocus) {
        if (focus.value.screen == screen) return
        windowJob?.cancel()
        focus.value = NetworkFocus(screen, foreground = true)
        windowJob = scope.launch {
            delay(FOREGROUND_WINDOW_MS)
            synchronized(this@NetworkFocusManager) {
                // A newer focus change cancels this job under the same lock, so it never clears
                // that change's window.
                if (isActive) focus.value = NetworkFocus(screen, foreground = false)
            }
        }
    }

    fun shouldYieldBackgroundNetwork(): Boolean = focus.value.foreground
}
