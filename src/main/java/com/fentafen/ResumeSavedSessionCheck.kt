/*
 * Resumes the saved playback session only when neither the onboarding overlay nor the intro is
 * showing.
 */
package com.fentafen

import androidx.compose.runtime.MutableState

internal fun MainActivity.resumeSavedSessionCheck(
    showOnboardingOverlay: Boolean,
    deps: AppDependencies,
    showIntro: MutableState<Boolean>,
) {
    if (!showOnboardingOverlay && !showIntro.value) {
        deps.musicPlayerManager.resumeSavedSession()
    }
}
