/*
 * Mirrors each update-check state from a flow into two Compose states: a busy flag and a short
 * note for display. The flag is true only while the state is Checking, so any later state clears
 * it.
 */
package com.fentafen.presentation.more

import androidx.compose.runtime.MutableState
import com.fentafen.BuildConfig
import com.fentafen.core.ota.OtaState
import kotlinx.coroutines.flow.FlowCollector

internal class OtaStateCollector(
    private val updateCheckBusy: MutableState<Boolean>,
    private val updateCheckNote: MutableState<String>
) : FlowCollector<OtaState> {
    override suspend fun emit(value: OtaState) {
        val checking = value is OtaState.Checking
        updateCheckBusy.value = checking
        // Any state not matched here falls back to showing the installed build's version name.
        updateCheckNote.value =
            when (value) {
                is OtaState.Checking -> "Checking…"
                is OtaState.UpToDate -> "You're on the latest build."
                is OtaState.UpdateAvailable -> "Version ${value.info.versionName} is ready to install."
                is OtaState.Error -> "Couldn't reach the update server."
                else -> "Version ${BuildConfig.VERSION_NAME}"
            }
    }
}
