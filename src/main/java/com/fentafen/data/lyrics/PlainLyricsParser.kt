package com.fentafen.data.lyrics

import com.fentafen.domain.model.LyricLine

private const val MAX_PLAIN_LINES = 1_500

/**
 * Untimed lyrics: one line per non-blank text line, every line at 0 ms. Like LRC files, text with
 * too many lines is rejected whole and over-long lines are dropped.
 */
fun parsePlainLyrics(text: String): List<LyricLine> {
    // Taking one line past the limit shows an over-long text without reading all of it.
    val lines = text.lineSequence()
        .map(String::trim)
        .filter { it.isNotEmpty() && it.length <= 4_096 }
        .take(MAX_PLAIN_LINES + 1)
        .toList()
    // For example, 1_501 kept lines reject the whole text; 1_500 are all returned.
    if (lines.size > MAX_PLAIN_LINES) return emptyList()
    return lines.map { LyricLine(0L, it) }
}
