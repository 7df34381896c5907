package com.fentafen.data.local

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fentafen.theme.Skin

/**
 * The theme in force. Every value is Compose state, so a composable that reads one, directly or
 * through the getters in Color.kt, shows a change on its next recomposition.
 */
object ThemeManager {
    /**
     * Setters are private, so changes go through load or setSkin.
     */
    var currentSkin: Skin by mutableStateOf(Skin.entries.first())
        private set
    var isLight: Boolean by mutableStateOf(false)
        private set
    var dynamicColor: Boolean by mutableStateOf(true)
        private set
    var reduceMotion: Boolean by mutableStateOf(false)
        private set

    /** Applies the saved theme; light or dark follows the system until one has been chosen. */
    fun load(prefs: ThemePrefs, systemIsDark: Boolean) {
        currentSkin = prefs.skin
        // A saved choice wins. Otherwise the theme is light exactly when the system is not dark.
        isLight = prefs.isLight ?: !systemIsDark
        dynamicColor = prefs.dynamicColor
        reduceMotion = prefs.reduceMotion
    }

    fun setSkin(skin: Skin, prefs: ThemePrefs) {
        // State is set first so the UI updates at once; the write to prefs is asynchronous.
        currentSkin = skin
        prefs.skin = skin
    }
}
