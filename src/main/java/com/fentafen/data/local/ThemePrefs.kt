package com.fentafen.data.local

import android.content.Context
import android.content.SharedPreferences
import com.fentafen.theme.Skin

/**
 * The saved theme choices: skin, light or dark, dynamic artwork colour and reduced motion.
 */
class ThemePrefs(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.cachePreferences("fentafen_theme", Context.MODE_PRIVATE)

    /** A missing or unknown saved name gives the first skin. */
    var skin: Skin
        get() = prefs.getString(KEY_SKIN, null)
            ?.let { name -> Skin.entries.firstOrNull { it.name == name } }
            ?: Skin.entries.first()
        set(value) {
            // Stored by enum name. Renaming a Skin entry makes older saves fall back to the first
            // skin.
            prefs.edit().putString(KEY_SKIN, value.name).apply()
        }

    /** Null until light or dark has been chosen, so the system mode applies. */
    val isLight: Boolean?
        get() = if (prefs.contains(KEY_LIGHT)) prefs.getBoolean(KEY_LIGHT, false) else null

    /**
     * Dynamic colour stays on until it is turned off.
     */
    val dynamicColor: Boolean get() = prefs.getBoolean(KEY_DYNAMIC_COLOR, true)

    val reduceMotion: Boolean get() = prefs.getBoolean(KEY_REDUCE_MOTION, false)

    private companion object {
        const val KEY_SKIN = "skin"
        // Whether this key exists, not its value, decides between a chosen mode and following the
        // system.
        const val KEY_LIGHT = "light"
        const val KEY_DYNAMIC_COLOR = "dynamic_color"
        const val KEY_REDUCE_MOTION = "reduce_motion"
    }
}
