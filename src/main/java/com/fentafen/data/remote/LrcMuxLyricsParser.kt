/*
 * Turns a JSON lyrics payload into LyricLine values in three stages: structured `lines` entries
 * with optional word cues, then timed LRC text, then untimed plain text. Structured and LRC
 * results both go through honestLyrics with the track duration, while plain lines all get
 * timestamp 0. Oversized, malformed or throwing input yields null, since everything runs inside
 * runCatching. The private extensions at the bottom do every type-checked field read.
 */
package com.fentafen.data.remote

import com.fentafen.data.lyrics.LrcLyricsParser
import com.fentafen.data.lyrics.honestLyrics
import com.fentafen.domain.model.LyricLine
import com.fentafen.domain.model.WordCue
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Parses lyrics JSON with optional line and word timings. The input is untrusted remote data, so sizes and
 * values are bounded. Accepts structured `lines` as well as the `syncedLyrics`, `lyrics` and `plainLyrics`
 * text fields.
 */
internal object LrcMuxLyricsParser {
    private const val MAX_JSON_CHARS = 2 * 1024 * 1024
    private const val MAX_LINES = 1500
    private const val MAX_LINE_CHARS = 4096
    private const val MAX_WORDS_PER_LINE = 500

    /**
     * Matches a whole trimmed line such as "[ti:Song]" and is used only by the plain-text stage to
     * drop header tags.
     */
    private val metadataTag = Regex("""\[[a-zA-Z]+:.*]""")

    fun parse(json: String, durationMs: Long = 0L): List<LyricLine>? {
        return runCatching {
            if (json.length > MAX_JSON_CHARS) return@runCatching null
            val root = JsonParser().parse(json).obj() ?: return@runCatching null
            val structured = root.array("lines")
            if (structured != null) {
                if (structured.size() > MAX_LINES) return@runCatching null
                val parsed = buildList {
                    for (index in 0 until structured.size()) {
                        val item = structured.elementAt(index)?.obj() ?: continue
                        val rawWords = item.array("words")
                        // One overlong word list rejects the entire payload, not just this line.
                        if (rawWords != null && rawWords.size() > MAX_WORDS_PER_LINE) return@runCatching null
                        var malformedWord = false
                        val words = buildList {
                            if (rawWords != null) {
                                for (wordIndex in 0 until rawWords.size()) {
                                    val word = rawWords.elementAt(wordIndex)?.obj()
                                    val text = word?.string("text")
                                    val start = word?.millis("start")
                                    val end = word?.millis("end")
                                    // A bad word is dropped and flags the line, which later
                                    // discards all its cues and stops text or start from being
                                    // derived from them.
                                    if (text.isNullOrBlank() || start == null || end == null || end <= start) {
                                        malformedWord = true
                                    } else add(WordCue(text, start, end))
                                }
                            }
                        }
                        val text = item.string("text")?.trim().orEmpty()
                            .ifBlank { if (!malformedWord && words.isNotEmpty()) words.joinToString("") { it.text }.trim() else "" }
                        if (text.length > MAX_LINE_CHARS) return@runCatching null
                        val start = item.millis("start")
                            ?: if (!item.has("start") && !malformedWord) words.firstOrNull()?.startMs ?: -1L else -1L
                        // A blank line with a positive start is kept as an instrumental gap; a
                        // blank one at 0 or -1 is skipped.
                        if (text.isBlank() && start <= 0L) continue
                        add(LyricLine(start, text, isInstrumental = text.isBlank(), wordCues = words.takeIf { !malformedWord && it.isNotEmpty() }))
                    }
                }
                // Without any non-blank line, the structured result is ignored and the text fields
                // below are tried.
                if (parsed.any { it.words.isNotBlank() }) return@runCatching honestLyrics(parsed, durationMs)
            }
            // The first non-blank field wins, in this priority order.
            val text = root.string("syncedLyrics")?.takeIf { it.isNotBlank() }
                ?: root.string("lyrics")?.takeIf { it.isNotBlank() }
                ?: root.string("plainLyrics")?.takeIf { it.isNotBlank() }
                ?: return@runCatching null
            val timed = LrcLyricsParser.parse(text)
            if (timed.isNotEmpty()) return@runCatching honestLyrics(timed, durationMs)

            val plain = text.lineSequence()
                .map(String::trim)
                .filter { it.isNotBlank() && !metadataTag.matches(it) }
                .take(MAX_LINES + 1)
                .toList()
            // Taking one line past the limit lets this check catch 1501 lines without reading the
            // rest of the text.
            if (plain.size !in 1..MAX_LINES || plain.any { it.length > MAX_LINE_CHARS }) return@runCatching null
            plain.map { LyricLine(timestampMs = 0L, words = it) }
        }.getOrNull()
    }

    private fun JsonElement.obj(): JsonObject? = takeIf { isJsonObject }?.asJsonObject
    /**
     * A number or object under the key counts as absent.
     */
    private fun JsonObject.string(key: String): String? = get(key)
        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
        ?.asString
    private fun JsonObject.array(key: String): JsonArray? = get(key)?.takeIf { it.isJsonArray }?.asJsonArray
    /**
     * Out-of-range indexes and failed reads both give null.
     */
    private fun JsonArray.elementAt(index: Int): JsonElement? =
        if (index >= 0 && index < size()) runCatching { get(index) }.getOrNull() else null

    // Whole, non-negative milliseconds of at most three hours.
    private fun JsonObject.millis(key: String): Long? = runCatching {
        get(key)
            ?.takeIf { it.isJsonPrimitive }
            ?.asDouble
            ?.takeIf { it.isFinite() && it >= 0.0 && it <= 10_800_000.0 && it % 1.0 == 0.0 }
            ?.toLong()
    }.getOrNull()
}
