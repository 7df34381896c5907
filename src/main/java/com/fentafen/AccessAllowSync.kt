/*
 * Re-registers an allowed user's Google email with the access client while online, then stores any
 * returned user id and marks access verified, or passes a Banned decision to the caller's applyBan
 * callback.
 */
package com.fentafen

import androidx.compose.runtime.MutableState

import com.fentafen.data.remote.AccessDecision
import com.fentafen.presentation.onboarding.AccessGateState

internal suspend fun MainActivity.accessAllowSync(
    deps: AppDependencies,
    accessState: MutableState<AccessGateState>,
    applyBan: (AccessDecision.Banned) -> Unit,
) {
    if (!(accessState.value is AccessGateState.Allowed)) return
    if (!deps.connectivityMonitor.isOnline().value) return
    val email = deps.userProfileManager.googleEmail
    if (email.isBlank()) return
    when (val decision = deps.accessControlClient.register(email, deps.userProfileManager.displayName)) {
        is AccessDecision.Allowed -> {
            // A blank id keeps whatever accessUserId was stored before, but access is still marked
            // verified.
            if (decision.userId.isNotBlank()) {
                deps.userProfileManager.accessUserId = decision.userId
            }
            deps.userProfileManager.markAccessVerified()
        }
        is AccessDecision.Banned -> applyBan(decision)
        is AccessDecision.Unavailable -> Unit
    }
}
