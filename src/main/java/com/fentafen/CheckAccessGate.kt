/*
 * Decides the access gate state for a user by registering their email with the access control
 * client. The call returns early for users who are already decided, not onboarded, missing an
 * email or offline. Otherwise it maps the decision to Allowed, Banned or NeedsLogin.
 */
package com.fentafen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.fentafen.data.remote.AccessDecision
import com.fentafen.presentation.onboarding.AccessGateState
import kotlin.text.isBlank

internal suspend fun checkAccessGate(
    deps: AppDependencies,
    isOnboarded: Boolean,
    applyBan: (AccessDecision.Banned) -> Unit,
    accessState: MutableState<AccessGateState>,
    isOnline: State<Boolean>,
) {
    // Allowed and Banned are treated as final, so repeated calls never register again.
    if (accessState.value is AccessGateState.Allowed || accessState.value is AccessGateState.Banned) {
        return
    }

    val email = deps.userProfileManager.googleEmail
    if (!isOnboarded || email.isBlank()) {
        accessState.value = AccessGateState.NeedsLogin
        return
    }

    // Offline users fall back to NeedsLogin instead of waiting on a network decision.
    if (!isOnline.value) {
        accessState.value = AccessGateState.NeedsLogin
        return
    }

    accessState.value = AccessGateState.Checking
    when (
        val decision = deps.accessControlClient.register(
            email = email,
            username = deps.userProfileManager.displayName,
        )
    ) {
        is AccessDecision.Allowed -> {
            // A blank userId leaves any stored access id unchanged.
            if (decision.userId.isNotBlank()) {
                deps.userProfileManager.accessUserId = decision.userId
            }
            deps.userProfileManager.markAccessVerified()
            accessState.value = AccessGateState.Allowed
        }
        is AccessDecision.Banned -> applyBan(decision)
        is AccessDecision.Unavailable -> {
            // An unavailable service is handled like a missing login, not as a ban.
            accessState.value = AccessGateState.NeedsLogin
        }
    }
}
