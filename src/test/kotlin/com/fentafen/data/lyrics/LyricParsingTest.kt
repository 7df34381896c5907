/*
 * Feeds short literal inputs to the LRC, plain-text and LrcMux JSON parsers and checks the
 * resulting timestamps, text and word cues, along with hasLineTiming and hasWordTiming. It also
 * checks that honestLyrics discards timing that runs past the track. The last check is that
 * WordAlignmentEngine's JSON export reads back to equal lines.
 */
package com.fentafen.data.lyrics

import com.fentafen.data.remote.LrcMuxLyricsParser
import com.fentafen.domain.model.LyricLine
import com.fentafen.domain.model.WordCue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** LRC, plain and word-cue parsing, and the word-alignment cache format. */
class LyricParsingTest {
    @Test
    fun lrcLinesAreTimedSortedAndOffset() {
        val lines = LrcLyricsParser.parse(
            """
            [ar:Aarav Malhotra]
            [offset:+500]
            [00:48.80]Har boond mein tera naam
            [00:08.00][02:51.20]Baarish ki chitthi aayi hai
            [01:29.6]Khidki pe ruki hai shaam
            not a lyric line
            """.trimIndent()
        )
        // The +500 offset is subtracted: 8.00 s gives 7 500, 48.80 s gives 48 300, 01:29.6 reads
        // as 89 600 and gives 89 100, and 02:51.20 gives 170 700. The line with two stamps yields
        // two entries, while the ar tag and the untagged line yield none. The result is sorted by
        // time.
        assertEquals(listOf(7_500L, 48_300L, 89_100L, 170_700L), lines.map { it.timestampMs })
        assertEquals("Baarish ki chitthi aayi hai", lines.first().words)
        assertTrue(hasLineTiming(lines))
    }

    @Test
    fun plainLyricsAreUntimed() {
        val lines = parsePlainLyrics("First line\n\n  Second line  \n")
        // Blank lines are dropped and surrounding spaces trimmed; every line sits at 0, which
        // hasLineTiming treats as untimed.
        assertEquals(listOf(LyricLine(0L, "First line"), LyricLine(0L, "Second line")), lines)
        assertFalse(hasLineTiming(lines))
    }

    @Test
    fun lrcMuxWordCuesAreRead() {
        val json = """
            {"lines":[
              {"start":1000,"text":"Hello world","words":[{"text":"Hello","start":1000,"end":1400},{"text":" world","start":1400,"end":2000}]},
              {"start":3000,"text":"Bad cue","words":[{"text":"Bad","start":3200,"end":3100}]},
              {"start":5000,"words":[{"text":"Only","start":5000,"end":5300},{"text":" words","start":5300,"end":5900}]}
            ]}
        """.trimIndent()
        // The third line has no text field, so its words come from joining its cues, "Only" and "
        // words".
        val lines = LrcMuxLyricsParser.parse(json, durationMs = 60_000L)!!
        assertEquals(listOf(1_000L, 3_000L, 5_000L), lines.map { it.timestampMs })
        assertEquals(listOf(WordCue("Hello", 1_000L, 1_400L), WordCue(" world", 1_400L, 2_000L)), lines[0].wordCues)
        // A malformed cue drops the line's cues, not the line.
        assertNull(lines[1].wordCues)
        assertEquals("Only words", lines[2].words)
        assertTrue(hasWordTiming(lines))
    }

    @Test
    fun lrcMuxFallsBackToLrcText() {
        val lines = LrcMuxLyricsParser.parse("""{"syncedLyrics":"[00:01.00]One\n[00:02.00]Two","plainLyrics":"One\nTwo"}""")!!
        assertEquals(listOf(1_000L, 2_000L), lines.map { it.timestampMs })
        // When lines is not an array, parse returns null rather than an empty list.
        assertNull(LrcMuxLyricsParser.parse("""{"lines":"nope"}"""))
    }

    @Test
    fun timingBeyondTheTrackIsDropped() {
        val lines = LrcLyricsParser.parse("[00:01.00]One\n[09:00.00]Two")
        // 09:00 is 540 000 ms, past the 120 000 ms track, and the timing of every line becomes 0,
        // including the one at 1 s.
        assertEquals(listOf(0L, 0L), honestLyrics(lines, durationMs = 120_000L).map { it.timestampMs })
    }

    @Test
    fun wordAlignmentsSurviveTheCacheFormat() {
        val lines = listOf(
            LyricLine(1_234L, "Hello world", wordCues = listOf(WordCue("Hello", 1_234L, 1_700L), WordCue("world", 1_700L, 2_345L))),
            LyricLine(4_000L, "", isInstrumental = true),
            LyricLine(6_001L, "Again"),
        )
        // Values such as 1 234 and 6 001 ms, the instrumental empty line and the line without cues
        // all come back equal after export and parse.
        assertEquals(lines, WordAlignmentEngine.parseWhisperXJson(WordAlignmentEngine.exportToJson(lines)))
    }
}
