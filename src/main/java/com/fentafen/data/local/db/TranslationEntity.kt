/*
 * Row holding one line's translation per language and song; timestamp defaults to creation time.
 */
package com.fentafen.data.local.db

data class TranslationEntity(
    val targetLang: String,
    val songFingerprint: String,
    val lineIndex: Int,
    val translatedText: String,
    val timestamp: Long = System.currentTimeMillis()
)
