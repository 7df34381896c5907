/*
 * For allowed users, requests notification permission for playback when BroadcastNotifier says to
 * ask, and marks the permission as asked before making the request.
 */
package com.fentafen

import androidx.compose.runtime.MutableState

import com.fentafen.core.BroadcastNotifier
import com.fentafen.presentation.onboarding.AccessGateState

internal fun MainActivity.notificationPermissionCheck(accessState: MutableState<AccessGateState>) {
    if (accessState.value !is AccessGateState.Allowed) return
    if (BroadcastNotifier.shouldAskPermission(this)) {
        BroadcastNotifier.markPermissionAsked(this)
        requestNotificationPermissionForPlaybackIfNeeded()
    }
}
