/*
 * Looks up one line's cached translation by language, translation key and line index, and yields
 * null when no prefs store exists.
 */
package com.fentafen.presentation.lyrics

import com.fentafen.data.local.LyricsTranslationPrefs

internal suspend fun lookupCachedTranslation(
    lyricsTranslationPrefs: LyricsTranslationPrefs?,
    language: String,
    translationKey: String,
    index: Int,
): String? = lyricsTranslationPrefs?.cachedTranslation(language, translationKey, index)
