package com.fentafen.data.lyrics

import com.fentafen.domain.model.LyricLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LyricsParsingTest {
    @Test
    fun lrcAppliesOffsetRepeatsAndSkipsMetadata() {
        val lines = LrcLyricsParser.parse(
            """
            [ti:Song]
            [offset:+500]
            [00:10.00][00:20.5]Chorus
            [00:05.00]Verse
            [00:15.00]
            not a lyric line
            """.trimIndent(),
        )
        assertEquals(listOf(4_500L, 9_500L, 14_500L, 20_000L), lines.map { it.timestampMs })
        assertEquals(listOf("Verse", "Chorus", "", "Chorus"), lines.map { it.words })
        assertTrue(lines[2].isInstrumental)
    }

    @Test
    fun timingIsKeptOnlyWhenTrustworthy() {
        val timed = listOf(LyricLine(1_000L, "one"), LyricLine(2_000L, "two"))
        assertTrue(hasLineTiming(timed))
        assertEquals(timed, honestLyrics(timed, durationMs = 3_000L))

        // A line past the track's end makes the whole set untimed and drops blank lines.
        val outOfRange = timed + LyricLine(60_000L, "") + LyricLine(60_000L, "late")
        assertEquals(listOf(0L, 0L, 0L), honestLyrics(outOfRange, durationMs = 3_000L).map { it.timestampMs })
        assertFalse(hasLineTiming(listOf(LyricLine(0L, "a"), LyricLine(0L, "b"))))
    }
}
