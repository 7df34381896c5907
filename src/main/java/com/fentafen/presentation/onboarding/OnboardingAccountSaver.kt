/*
 * Takes the display name and photo link from a Google account and hands them to
 * saveAllowedAccount. The email, busy flag, ban notice state and error state passed with them are
 * the caller's own, not derived here. run sets busy to true before the save starts, and nothing in
 * this class sets it back.
 */
package com.fentafen.presentation.onboarding

import androidx.compose.runtime.MutableState
import com.fentafen.data.remote.AccessControlClient
import com.fentafen.data.repository.UserProfileManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import kotlin.Unit

// Marks the screen busy, then saves the signed-in Google account.
internal class OnboardingAccountSaver(
    private val account: GoogleSignInAccount,
    private val email: String,
    private val busy: MutableState<Boolean>,
    private val accessControlClient: AccessControlClient?,
    private val userProfile: UserProfileManager,
    private val finish: () -> Unit,
    private val banNotice: MutableState<BanNotice?>,
    private val error: MutableState<String?>,
) {
    /**
     * This is a suspending function, so it must be called from a coroutine. It returns only after
     * saveAllowedAccount returns.
     */
    suspend fun run() {
        busy.value = true
        // A missing display name becomes an empty string, while a missing photo stays null.
        val name = account.displayName ?: ""
        val photo = account.photoUrl?.toString()
        saveAllowedAccount(
            client = accessControlClient,
            profile = userProfile,
            finish = finish,
            banNotice = banNotice,
            error = error,
            busy = busy,
            name = name,
            email = email,
            photo = photo,
        )
    }
}
