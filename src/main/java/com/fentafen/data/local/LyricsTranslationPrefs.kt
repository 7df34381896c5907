package com.fentafen.data.local

import android.content.Context
import android.content.SharedPreferences

/**
 * Translated lyric lines kept per language, song key and line index, so a song opened again shows
 * its translation without asking the translator.
 */
class LyricsTranslationPrefs(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.cachePreferences("lyrics_translations", Context.MODE_PRIVATE)

    fun cachedTranslation(lang: String, keyBase: String, index: Int): String? =
        prefs.getString(key(lang, keyBase, index), null)

    fun saveTranslation(lang: String, keyBase: String, index: Int, text: String) {
        prefs.edit().putString(key(lang, keyBase, index), text).apply()
    }

    /**
     * Each line is its own entry, e.g. "de|song|3". Two lines of one song never overwrite each
     * other.
     */
    private fun key(lang: String, keyBase: String, index: Int) = "$lang|$keyBase|$index"
}
