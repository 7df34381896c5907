/*
 * Checks whether lyric lines carry usable line and word timing and removes timing that fails those
 * checks. validWordCues is the core filter: nativeWordRanges reuses it to place each cue in the
 * text, and honestLyrics combines it with hasLineTiming to return either timed lines or plain
 * untimed text.
 */
package com.fentafen.data.lyrics

import com.fentafen.domain.model.LyricLine
import com.fentafen.domain.model.WordCue

/**
 * Three hours, or 10,800,000 ms, is the ceiling for any timestamp or cue end.
 */
private const val MAX_LYRIC_TIME_MS = 3L * 60L * 60L * 1000L

// Word cues are only kept when they are ordered, inside the line and spell out exactly the line's words.
internal fun validWordCues(line: LyricLine, durationMs: Long = 0L): List<WordCue>? {
    val cues = line.wordCues?.takeIf { it.isNotEmpty() && it.size <= 500 } ?: return null
    // For a 200,000 ms track, cues may end by 201,500 ms; with no known duration, only the
    // three-hour ceiling applies.
    val maxTime = if (durationMs > 0L) minOf(durationMs + 1_500L, MAX_LYRIC_TIME_MS) else MAX_LYRIC_TIME_MS
    if (line.isEstimated || line.isInstrumental || cues.any { cue ->
            cue.text.isBlank() || cue.startMs < line.timestampMs || cue.endMs <= cue.startMs || cue.endMs > maxTime
        }) return null
    // Neighbouring cues may share a start time; only a backward step rejects the line.
    if (cues.zipWithNext().any { (first, second) -> second.startMs < first.startMs }) return null
    val cueText = cues.joinToString("") { it.text }.filterNot { it.isWhitespace() }
    val lineText = line.words.filterNot { it.isWhitespace() }
    return cues.takeIf { cueText == lineText }
}

// Maps each word cue to its character range in the line's words, ignoring whitespace.
internal fun nativeWordRanges(line: LyricLine): List<IntRange>? {
    // No duration is passed, so cue ends are checked only against the three-hour ceiling.
    val cues = validWordCues(line) ?: return null
    var offset = 0
    return cues.map { cue ->
        while (offset < line.words.length && line.words[offset].isWhitespace()) offset += 1
        val start = offset
        cue.text.filterNot { it.isWhitespace() }.forEach { expected ->
            while (offset < line.words.length && line.words[offset].isWhitespace()) offset += 1
            // This return exits nativeWordRanges, so one mismatch yields null instead of a partial
            // list.
            if (line.words.getOrNull(offset) != expected) return null
            offset += 1
        }
        start until offset
    }
}

/**
 * An empty list gives false, because all() is true for an empty list.
 */
fun hasLineTiming(lines: List<LyricLine>): Boolean =
    !lines.all { it.words.isBlank() } &&
        !lines.any { it.isEstimated || it.timestampMs < 0L } &&
        lines.map { it.timestampMs }.distinct().size > 1 &&
        lines.zipWithNext().all { (first, second) -> second.timestampMs >= first.timestampMs }

internal fun hasWordTiming(lines: List<LyricLine>): Boolean =
    hasLineTiming(lines) && lines.any { line ->
        (validWordCues(line)?.map { it.startMs }?.distinct()?.size ?: 0) > 1
    }

// Keeps timing only when it is trustworthy; otherwise returns plain, untimed non-blank lines.
internal fun honestLyrics(lines: List<LyricLine>, durationMs: Long = 0L): List<LyricLine> =
    if (
        lines.all {
            !it.isEstimated && it.timestampMs in 0L..(if (durationMs > 0L) minOf(durationMs + 1_500L, MAX_LYRIC_TIME_MS) else MAX_LYRIC_TIME_MS)
        } &&
        lines.zipWithNext().all { (first, second) -> second.timestampMs >= first.timestampMs } &&
        hasLineTiming(lines)
    ) {
        lines.map { it.copy(wordCues = validWordCues(it, durationMs)) }
    } else {
        // Blank lines are dropped and every timing field is reset.
        lines.filter { it.words.isNotBlank() }.map {
            it.copy(timestampMs = 0L, isEstimated = false, isInstrumental = false, wordCues = null)
        }
    }
