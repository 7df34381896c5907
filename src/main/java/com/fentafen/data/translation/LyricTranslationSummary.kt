package com.fentafen.data.translation

/**
 * Counts of lines overall, translated, and translated by machine.
 */
data class LyricTranslationSummary(
    val total: Int,
    val translated: Int,
    val machineTranslated: Int,
)
