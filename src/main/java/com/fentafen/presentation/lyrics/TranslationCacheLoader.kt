/*
 * Reads one cached lyric line translation off the main thread by running the shared lookup on the
 * IO dispatcher.
 */
package com.fentafen.presentation.lyrics

import com.fentafen.data.local.LyricsTranslationPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns null when no prefs store is supplied.
 */
internal suspend fun loadCachedTranslation(
    lyricsTranslationPrefs: LyricsTranslationPrefs?,
    language: String,
    translationKey: String,
    index: Int,
): String? = withContext(Dispatchers.IO) {
    lookupCachedTranslation(lyricsTranslationPrefs, language, translationKey, index)
}
