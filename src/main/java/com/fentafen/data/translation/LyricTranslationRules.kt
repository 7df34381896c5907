/*
 * Builds cache keys for lyric translations and parses translation responses. translationTextKey
 * normalizes text so that provider lines and local lyrics compare equal despite case, Unicode form
 * or spacing. Both digest helpers hash with SHA-256 into lowercase hex. providerLyricTranslations
 * indexes a provider's list by that key and then matches each lyric line to it by index. The two
 * response parsers each pull one string out of a different JSON shape and return null on anything
 * unexpected.
 */
package com.fentafen.data.translation

import com.fentafen.domain.model.LyricLine
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale

/**
 * Insertion order is kept, and only these codes pass the language check in
 * providerLyricTranslations.
 */
internal val LYRIC_TRANSLATION_LANGUAGES: LinkedHashMap<String, String> = linkedMapOf(
    "en" to "English",
    "hi" to "Hindi",
    "es" to "Spanish",
    "pa" to "Punjabi",
    "bn" to "Bengali",
    "ta" to "Tamil",
    "te" to "Telugu",
    "mr" to "Marathi",
    "gu" to "Gujarati",
    "kn" to "Kannada",
    "ml" to "Malayalam",
    "ur" to "Urdu",
    "fr" to "French",
    "de" to "German",
    "pt" to "Portuguese",
    "ar" to "Arabic",
    "ja" to "Japanese",
    "ko" to "Korean",
)

/**
 * Applies NFC, collapses whitespace and lowercases, so "  Héllo\n  World " becomes "héllo world".
 */
internal fun translationTextKey(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFC)
        .replace(Regex("\\s+"), " ")
        .trim()
        .lowercase(Locale.ROOT)

/**
 * NUL separators keep line boundaries distinct, so any change to a timestamp or a word yields a
 * different digest.
 */
internal fun lyricsTranslationFingerprint(songKey: String, lines: List<LyricLine>): String =
    translationDigest(
        listOf(
            "semantic-v2",
            songKey,
            lines.joinToString("\u0000") { "${it.timestampMs}:${it.words}" },
        ).joinToString("\u0000")
    )

internal fun semanticTranslationKey(text: String, source: String, target: String): String =
    translationDigest("semantic-v2\u0000$source\u0000$target\u0000$text")

private fun translationDigest(text: String): String {
    val bytes = MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8))
    // Masking turns a signed byte such as -1 into 255, printed "ff", and the result is always 64
    // hex characters.
    return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

// Maps lyric line indexes to provider-supplied translations matched by normalized line text.
internal fun providerLyricTranslations(
    body: JsonObject,
    lyrics: List<LyricLine>,
    language: String,
): Map<Int, String> {
    // An unsupported target yields no translations without reading the body.
    if (language !in LYRIC_TRANSLATION_LANGUAGES) return emptyMap()
    val translations = body.get("translations_list")
        ?.takeIf { it.isJsonArray }
        ?.asJsonArray
        ?: return emptyMap()
    val keyed = LinkedHashMap<String, String>()
    translations.take(1500).forEach { element ->
        val item = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
        val translated = item.get("translation")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?: return@forEach
        val lyric = translated.string("matched_line")?.takeIf { it.length <= 4096 } ?: return@forEach
        val description = translated.string("description")
            ?.trim()
            ?.takeIf { it.isNotBlank() && it.length <= 2000 }
            ?: return@forEach
        val provided = translated.string("language")
        if (!provided.isNullOrBlank() && !provided.equals(language, ignoreCase = true)) return@forEach
        // Skips entries whose description only repeats the line.
        if (translationTextKey(lyric) == translationTextKey(description)) return@forEach
        // For duplicate lines the first entry wins.
        keyed.putIfAbsent(translationTextKey(lyric), description)
    }
    return lyrics.mapIndexedNotNull { index, line ->
        val translation = if (line.isInstrumental || line.words.isBlank()) {
            null
        } else {
            keyed[translationTextKey(line.words)]
        }
        translation?.let { index to it }
    }.toMap()
}

internal fun translatedTextFromGoogle(root: JsonElement): String? {
    val sentences = root.takeIf { it.isJsonArray }?.asJsonArray
        ?.firstOrNull()
        ?.takeIf { it.isJsonArray }
        ?.asJsonArray
        ?: return null
    // Concatenates the first string of each of at most 100 inner arrays, and an empty result or
    // one over 2000 characters gives null.
    return sentences.take(100)
        .mapNotNull { element ->
            element.takeIf { it.isJsonArray }?.asJsonArray
                ?.firstOrNull()
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
                ?.asString
        }
        .joinToString("")
        .trim()
        .takeIf { it.isNotEmpty() && it.length <= 2000 }
}

internal fun translatedTextFromMyMemory(root: JsonElement): String? {
    val obj = root.takeIf { it.isJsonObject }?.asJsonObject ?: return null
    // runCatching absorbs a non-numeric status, and a missing one is null, which also rejects the
    // response.
    if (runCatching { obj.get("responseStatus")?.asInt }.getOrNull() != 200) return null
    // Compares serialized JSON, so only a boolean true matches, not the string "true".
    if (obj.get("quotaFinished")?.toString() == "true") return null
    return obj.get("responseData")
        ?.takeIf { it.isJsonObject }
        ?.asJsonObject
        ?.string("translatedText")
        ?.trim()
        ?.takeIf { it.isNotEmpty() && it.length <= 2000 && !it.contains("NO QUERY SPECIFIED", ignoreCase = true) }
}

private fun JsonObject.string(key: String): String? =
    get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
