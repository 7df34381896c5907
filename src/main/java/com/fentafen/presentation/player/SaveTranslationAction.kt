/*
 * Stores one translated lyric line under language, key base and index, and skips the save when
 * there is no prefs store.
 */
package com.fentafen.presentation.player

import com.fentafen.data.local.LyricsTranslationPrefs

internal class SaveTranslationAction(
    private val translationPrefs: LyricsTranslationPrefs?,
    private val lang: String,
    private val keyBase: String,
    private val index: Int,
    private val translated: String,
) {
    fun save() {
        translationPrefs?.saveTranslation(lang, keyBase, index, translated)
    }
}
