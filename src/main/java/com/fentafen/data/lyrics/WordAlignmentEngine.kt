package com.fentafen.data.lyrics

import com.fentafen.domain.model.LyricLine
import com.fentafen.domain.model.WordCue
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Word alignments in the WhisperX result layout: `segments`, each with `start` and `end` in
 * seconds, its `text` and its `words` (`word`, `start`, `end`). One segment is one lyric line.
 */
object WordAlignmentEngine {

    /** The lines of a WhisperX result; a missing segment list or segment start throws. */
    fun parseWhisperXJson(json: String): List<LyricLine> {
        // asJsonObject throws unless the top level is an object. A missing segments array gives
        // null and the error below.
        val segments = JsonParser.parseString(json).asJsonObject.getAsJsonArray("segments")
            ?: throw IllegalArgumentException("No segments in word alignment")
        return segments.map { element ->
            val segment = element.asJsonObject
            // Seconds become milliseconds, rounded: 12.3456 s gives 12346 ms.
            val start = segment.millis("start") ?: throw IllegalArgumentException("Segment without start")
            val text = segment.get("text")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
            // Words without text or times are left out rather than failing the line.
            val words = segment.getAsJsonArray("words")?.mapNotNull { word ->
                val item = word.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                // Word text is trimmed, so a word that is only spaces counts as missing.
                val wordText = item.get("word")?.takeIf { it.isJsonPrimitive }?.asString?.trim()
                val wordStart = item.millis("start")
                val wordEnd = item.millis("end")
                if (wordText.isNullOrEmpty() || wordStart == null || wordEnd == null) null
                else WordCue(wordText, wordStart, wordEnd)
            }
            // A blank segment becomes an instrumental line. An empty word list is stored as null,
            // not as an empty list.
            LyricLine(start, text, isInstrumental = text.isEmpty(), wordCues = words?.takeIf { it.isNotEmpty() })
        }
    }

    /** Each line as a segment that ends where the next begins (the last at its last word, if any). */
    fun exportToJson(lines: List<LyricLine>): String {
        val segments = JsonArray()
        lines.forEachIndexed { index, line ->
            val end = lines.getOrNull(index + 1)?.timestampMs
                ?: line.wordCues?.maxOfOrNull { it.endMs }
                ?: line.timestampMs
            segments.add(JsonObject().apply {
                // Milliseconds back to seconds: 1500 ms is written as 1.5.
                addProperty("start", line.timestampMs / 1000.0)
                // maxOf keeps end from falling before start when lines are out of order. For
                // example, lines at 5000 and 3000 ms give the first segment start 5.0 and end 5.0.
                addProperty("end", maxOf(end, line.timestampMs) / 1000.0)
                addProperty("text", line.words)
                line.wordCues?.let { cues ->
                    add("words", JsonArray().apply {
                        cues.forEach { cue ->
                            add(JsonObject().apply {
                                addProperty("word", cue.text)
                                addProperty("start", cue.startMs / 1000.0)
                                addProperty("end", cue.endMs / 1000.0)
                            })
                        }
                    })
                }
            })
        }
        return JsonObject().apply { add("segments", segments) }.toString()
    }

    /**
     * Negative, NaN or infinite times count as missing, like absent ones.
     */
    private fun JsonObject.millis(key: String): Long? =
        get(key)?.takeIf(JsonElement::isJsonPrimitive)?.asDouble
            ?.takeIf { it.isFinite() && it >= 0.0 }
            ?.let { Math.round(it * 1000.0) }
}
