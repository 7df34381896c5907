package com.fentafen.core.audio

import android.content.Context
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The sound settings of the player: equalizer presets and band levels, bass boost and loudness
 * normalization. Settings are kept in preferences and applied to the audio session that the
 * playback service attaches; an effect the device lacks is skipped, the others still apply.
 */
class AudioFxManager(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Band levels in millibels, one per band from low to high. */
    val presets: List<EqPreset> = listOf(
        EqPreset(FLAT, listOf(0, 0, 0, 0, 0)),
        EqPreset("Bass", listOf(600, 400, 0, 0, 0)),
        EqPreset("Rock", listOf(500, 300, -200, 300, 500)),
        EqPreset("Pop", listOf(-100, 200, 500, 100, -200)),
        EqPreset("Vocal", listOf(-200, 0, 400, 300, 0)),
        EqPreset("Electronic", listOf(400, 200, 0, 200, 400)),
        EqPreset("Acoustic", listOf(300, 100, 200, 200, 300)),
    )

    /** The slider range in millibels (±15 dB). */
    val bandLevelRange: IntRange = -1_500..1_500

    /** The centre of each band in Hz, for the slider labels. */
    val bandFrequencies: List<Int> = listOf(60, 230, 910, 3_600, 14_000)

    private val _enabled = MutableStateFlow(prefs.getBoolean(KEY_ENABLED, false))
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    private val _selectedPreset = MutableStateFlow(prefs.getString(KEY_PRESET, FLAT) ?: FLAT)
    val selectedPreset: StateFlow<String> = _selectedPreset.asStateFlow()

    private val _bandLevels = MutableStateFlow(
        List(bandFrequencies.size) { prefs.getInt(KEY_BAND + it, 0) }
    )
    val bandLevels: StateFlow<List<Int>> = _bandLevels.asStateFlow()

    /** Bass boost strength, 0 to 1000. */
    private val _bassBoost = MutableStateFlow(prefs.getInt(KEY_BASS, 0))
    val bassBoost: StateFlow<Int> = _bassBoost.asStateFlow()

    private val _normalization = MutableStateFlow(prefs.getBoolean(KEY_NORMALIZATION, false))
    val normalizationEnabled: StateFlow<Boolean> = _normalization.asStateFlow()

    private var audioSessionId = 0
    private var equalizer: Equalizer? = null
    private var bass: BassBoost? = null
    private var loudness: LoudnessEnhancer? = null

    /** Binds the effects to the player's audio session, dropping those of an earlier session. */
    @Synchronized
    fun attach(sessionId: Int) {
        if (sessionId == audioSessionId && equalizer != null) return
        release()
        if (sessionId == 0) return
        audioSessionId = sessionId
        equalizer = createEffect("equalizer") { Equalizer(0, sessionId) }
        bass = createEffect("bass boost") { BassBoost(0, sessionId) }
        loudness = createEffect("loudness enhancer") { LoudnessEnhancer(sessionId) }
        applyEqualizer()
        applyBass()
        applyNormalization()
    }

    @Synchronized
    fun release() {
        listOfNotNull(equalizer, bass, loudness).forEach { runCatching { it.release() } }
        equalizer = null
        bass = null
        loudness = null
        audioSessionId = 0
    }

    fun setEnabled(enabled: Boolean) {
        _enabled.value = enabled
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
        applyEqualizer()
        applyBass()
    }

    /** Sets every band to the preset's levels; an unknown name changes nothing. */
    fun applyPreset(name: String) {
        val preset = presets.firstOrNull { it.name == name } ?: return
        _selectedPreset.value = preset.name
        saveBands(preset.bandLevels)
    }

    /** Moves one band; the setting is then no longer a named preset. */
    fun setBandLevel(band: Int, levelMb: Int) {
        if (band !in bandFrequencies.indices) return
        val levels = _bandLevels.value.toMutableList()
        levels[band] = levelMb.coerceIn(bandLevelRange)
        _selectedPreset.value = CUSTOM
        saveBands(levels)
    }

    fun setBassBoost(strength: Int) {
        _bassBoost.value = strength.coerceIn(0, 1_000)
        prefs.edit().putInt(KEY_BASS, _bassBoost.value).apply()
        applyBass()
    }

    fun setNormalization(enabled: Boolean) {
        _normalization.value = enabled
        prefs.edit().putBoolean(KEY_NORMALIZATION, enabled).apply()
        applyNormalization()
    }

    /** Back to the flat preset with no bass boost. */
    fun reset() {
        setBassBoost(0)
        applyPreset(FLAT)
    }

    private fun saveBands(levels: List<Int>) {
        _bandLevels.value = levels
        prefs.edit().apply {
            levels.forEachIndexed { band, level -> putInt(KEY_BAND + band, level) }
            putString(KEY_PRESET, _selectedPreset.value)
        }.apply()
        applyEqualizer()
    }

    @Synchronized
    private fun applyEqualizer() {
        val eq = equalizer ?: return
        runEffect("equalizer") {
            val bands = eq.numberOfBands.toInt()
            val range = eq.bandLevelRange
            // A device with other band counts takes the nearest preset band for each of its own.
            for (band in 0 until bands) {
                val source = (band * bandFrequencies.size / bands.coerceAtLeast(1)).coerceIn(bandFrequencies.indices)
                val level = _bandLevels.value[source].coerceIn(range[0].toInt(), range[1].toInt())
                eq.setBandLevel(band.toShort(), level.toShort())
            }
            eq.enabled = _enabled.value
        }
    }

    @Synchronized
    private fun applyBass() {
        val effect = bass ?: return
        runEffect("bass boost") {
            if (effect.strengthSupported) effect.setStrength(_bassBoost.value.toShort())
            effect.enabled = _enabled.value && _bassBoost.value > 0
        }
    }

    @Synchronized
    private fun applyNormalization() {
        val effect = loudness ?: return
        runEffect("loudness enhancer") {
            effect.setTargetGain(if (_normalization.value) NORMALIZATION_GAIN_MB else 0)
            effect.enabled = _normalization.value
        }
    }

    private fun <T> createEffect(name: String, create: () -> T): T? = try {
        create()
    } catch (e: Exception) {
        Log.w(TAG, "Audio effect $name is not available", e)
        null
    } catch (e: UnsatisfiedLinkError) {
        Log.w(TAG, "Audio effect $name is not available", e)
        null
    }

    private fun runEffect(name: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            Log.w(TAG, "Unable to apply $name settings", e)
        }
    }

    private companion object {
        const val TAG = "AudioFxManager"
        const val PREFS = "audio_fx"
        const val KEY_ENABLED = "eq_enabled"
        const val KEY_PRESET = "eq_preset"
        const val KEY_BAND = "eq_band_"
        const val KEY_BASS = "bass_boost"
        const val KEY_NORMALIZATION = "normalization"
        const val FLAT = "Flat"
        const val CUSTOM = "Custom"
        /** Quiet songs are lifted by up to 6 dB. */
        const val NORMALIZATION_GAIN_MB = 600
    }
}
