/*
 * Stores one translated lyric line in the prefs store on the IO dispatcher, keyed like the cache
 * lookup.
 */
package com.fentafen.presentation.lyrics

import com.fentafen.data.local.LyricsTranslationPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveLyricTranslation(
    lyricsTranslationPrefs: LyricsTranslationPrefs?,
    language: String,
    translationKey: String,
    index: Int,
    text: String,
) {
    withContext(Dispatchers.IO) {
        // With no prefs store, the save is skipped.
        lyricsTranslationPrefs?.saveTranslation(language, translationKey, index, text)
    }
}
