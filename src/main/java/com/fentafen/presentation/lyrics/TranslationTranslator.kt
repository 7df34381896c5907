/*
 * Sends lyric text to the translator for the chosen target language.
 */
package com.fentafen.presentation.lyrics

import androidx.compose.runtime.MutableState
import com.fentafen.AppDependencies

internal suspend fun translateLyricText(
    dependencies: AppDependencies,
    language: String,
    translationSource: MutableState<String?>,
    text: String,
): String {
    // A null source language is sent as "auto".
    return dependencies.lyricsTranslator.translate(
        text = text,
        targetLanguage = language,
        sourceLanguage = translationSource.value ?: "auto",
    )
}
