/*
 * While the gate shows Banned and the device is online, re-registers the stored banned email to
 * check the ban: Allowed clears it and sends the user back to login, Banned refreshes the stored
 * ban details, and Unavailable changes nothing.
 */
package com.fentafen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.fentafen.data.remote.AccessDecision
import com.fentafen.presentation.onboarding.AccessGateState

internal suspend fun MainActivity.accessBanSync(
    deps: AppDependencies,
    accessState: MutableState<AccessGateState>,
    isOnline: State<Boolean>,
) {
    if (!(accessState.value is AccessGateState.Banned)) return
    if (!isOnline.value) return
    val email = deps.userProfileManager.bannedEmail
    if (email.isBlank()) return
    val decision = deps.accessControlClient.register(email = email, username = deps.userProfileManager.displayName)
    // A Banned reply with a blank email falls back to the email that was sent.
    when (decision) {
        is AccessDecision.Allowed -> {
            deps.userProfileManager.clearBan()
            accessState.value = AccessGateState.NeedsLogin
        }
        is AccessDecision.Banned -> deps.userProfileManager.recordBan(
            email = decision.email.ifBlank { email },
            message = decision.message,
            bannedAt = decision.bannedAt,
            supportUrl = decision.supportUrl,
        )
        is AccessDecision.Unavailable -> Unit
    }
}
