/*
 * Holds counts of lyric lines eligible for translation, translated, and machine-translated.
 */
package com.fentafen.data.translation

data class LyricTranslationSummary(
    val eligibleCount: Int,
    val translatedCount: Int,
    val machineTranslatedCount: Int,
)
