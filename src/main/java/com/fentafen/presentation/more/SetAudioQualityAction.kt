/*
 * Selects an audio quality tier by first setting the Compose state, then saving the same tier
 * under the repository's quality key with apply, which writes asynchronously.
 */
package com.fentafen.presentation.more

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.fentafen.data.repository.MusicRepositoryImpl

internal class SetAudioQualityAction(
    private val tier: String,
    private val qualityPrefs: SharedPreferences,
    private val audioQuality: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        audioQuality.value = tier
        qualityPrefs.edit().putString(MusicRepositoryImpl.KEY_QUALITY_TIER, tier).apply()
    }
}
