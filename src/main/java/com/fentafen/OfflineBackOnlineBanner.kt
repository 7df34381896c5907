/*
 * Keeps track of whether the device has gone offline, so the banner appears only on a return to
 * online and not while the device has stayed online.
 */
package com.fentafen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.delay

// Shows the "back online" banner for a short while after reconnecting.
internal suspend fun MainActivity.offlineBackOnlineBanner(
    isOnline: State<Boolean>,
    hadOfflineState: MutableState<Boolean>,
    showBackOnline: MutableState<Boolean>,
) {
    val online = isOnline.value
    if (!online) {
        hadOfflineState.value = true
        showBackOnline.value = false
    } else if (hadOfflineState.value) {
        showBackOnline.value = true
        // After 2200 ms both flags reset, so the banner shows again only after another offline
        // spell.
        delay(2200)
        showBackOnline.value = false
        hadOfflineState.value = false
    }
}
