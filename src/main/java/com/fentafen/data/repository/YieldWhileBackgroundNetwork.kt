/*
 * Suspends in 150 ms steps until NetworkFocusManager stops asking background network to yield.
 */
package com.fentafen.data.repository

import com.fentafen.core.network.NetworkFocusManager

import kotlinx.coroutines.delay

internal suspend fun yieldWhileBackgroundNetwork() {
    while (NetworkFocusManager.shouldYieldBackgroundNetwork()) {
        delay(150L)
    }
}
