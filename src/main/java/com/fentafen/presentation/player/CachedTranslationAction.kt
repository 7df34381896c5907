/*
 * Looks up a stored translation for one lyric line by language, key base and index, and returns
 * null when there is no prefs store.
 */
package com.fentafen.presentation.player

import com.fentafen.data.local.LyricsTranslationPrefs

internal class CachedTranslationAction(
    private val translationPrefs: LyricsTranslationPrefs?,
    private val lang: String,
    private val keyBase: String,
    private val index: Int,
) {
    fun load(): String? =
        translationPrefs?.cachedTranslation(lang, keyBase, index)
}
