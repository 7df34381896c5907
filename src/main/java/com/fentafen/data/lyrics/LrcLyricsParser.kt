/*
 * Turns LRC text into timed lyric lines sorted by time, with one entry per leading timestamp and
 * the words shared among them. A global [offset:] tag is subtracted from every stamp. Input over
 * the character cap, or input yielding more than 1,500 entries, returns an empty list.
 */
package com.fentafen.data.lyrics

import com.fentafen.domain.model.LyricLine

object LrcLyricsParser {
    private const val MAX_LINES = 1_500
    private const val MAX_INPUT_CHARS = 1_048_576

    /**
     * Fractions are right-padded to milliseconds: .5 is 500 and .45 is 450.
     */
    private val timestamp = Regex("""\[(\d{1,3}):([0-5]\d)(?:[.:](\d{1,3}))?]""")
    private val offset = Regex("""(?i)\[offset:\s*([+-]?\d{1,9})]""")
    private val metadata = Regex("""(?i)^\[(?:ti|ar|al|by|re|ve|length|offset):""")
    private val instrumental = Regex("""(?i)^(?:\[instrumental]|\(instrumental\)|instrumental)$""")

    fun parse(text: String): List<LyricLine> {
        if (text.length > MAX_INPUT_CHARS) return emptyList()
        val offsetMs = offset.find(text)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        val lines = mutableListOf<LyricLine>()

        text.lineSequence().forEach { rawLine ->
            val sourceLine = rawLine.trim()
            if (sourceLine.isEmpty() || metadata.containsMatchIn(sourceLine) || !sourceLine.startsWith('[')) return@forEach
            val matches = timestamp.findAll(sourceLine).take(MAX_LINES + 1).toList()
            // Only lines whose first stamp sits at column 0 are kept; all stamps are then stripped
            // from the words.
            if (matches.firstOrNull()?.range?.first != 0) return@forEach
            val words = timestamp.replace(sourceLine, "").trim().let { if (it.matches(instrumental)) "" else it }
            if (words.length > 4_096) return@forEach

            matches.forEach { match ->
                val minutes = match.groupValues[1].toLong()
                val seconds = match.groupValues[2].toLong()
                val fraction = match.groupValues[3].padEnd(3, '0').toLongOrNull() ?: 0L
                // For example, [01:02.3] with offset 500 gives 60000+2000+300-500 = 61800; results
                // below 0 become 0.
                val adjusted = (minutes * 60_000L + seconds * 1_000L + fraction - offsetMs).coerceAtLeast(0L)
                lines += LyricLine(adjusted, words, isInstrumental = words.isEmpty())
                if (lines.size > MAX_LINES) return emptyList()
            }
        }

        // Entries with equal time and words collapse to one.
        return lines.distinctBy { it.timestampMs to it.words }
            .sortedBy { it.timestampMs }
    }
}
