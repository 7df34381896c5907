package com.fentafen.data.repository

import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs

/**
 * Scores how well a provider's track (title, artist, duration) matches the one playing, from 0 to
 * 1, and decides whether its lyrics may be used. Synced lyrics are checked again against the
 * track's length later, so they pass at a lower score than plain text.
 */
object LyricsVerifier {
    private const val SYNCED_ACCEPTANCE = 0.7
    private const val PLAIN_ACCEPTANCE = 0.8

    /**
     * Removes one bracketed group without nesting, so "Song (Remastered)" becomes "song ". A "("
     * may also close with "]".
     */
    private val BRACKETS = Regex("""[(\[][^)\]]*[)\]]""")
    /**
     * Drops "feat", "ft" or "featuring" and everything after it up to the end of the title.
     */
    private val FEATURING = Regex("""\b(?:feat|ft|featuring)\b\.?\s+.*$""")
    private val NON_WORD = Regex("""[^\p{L}\p{N}]+""")
    /**
     * "x" and "and" split only as whole words, so "Alex" stays whole. "A & B x C" gives a, b and
     * c.
     */
    private val ARTIST_SEPARATORS = Regex("""\s*(?:,|&|/|\bx\b|\band\b)\s*""")
    private val VARIANTS = listOf("instrumental", "karaoke", "cover", "remix", "live", "sped up", "slowed", "reverb")

    /**
     * Title counts alone when the candidate has no artist (or none is expected), else 60 % title
     * and 40 % artist. Durations more than 5 s apart cost 0.15, more than 15 s apart 0.5; a
     * variant (remix, live, cover...) the expected title does not name costs 0.5.
     */
    fun candidateScore(
        expectedTitle: String,
        expectedArtist: String,
        candidateTitle: String?,
        candidateArtist: String?,
        candidateDurationSec: Double? = null,
        expectedDurationMs: Long = 0L,
    ): Double {
        if (candidateTitle.isNullOrBlank()) return 0.0
        val title = titleSimilarity(expectedTitle, candidateTitle)
        // Example: title 1.0 and artist 0.5 give 0.6 + 0.2 = 0.8, which just meets plain
        // acceptance.
        var score = if (candidateArtist.isNullOrBlank() || expectedArtist.isBlank()) {
            title
        } else {
            0.6 * title + 0.4 * artistSimilarity(expectedArtist, candidateArtist)
        }
        if (candidateDurationSec != null && candidateDurationSec > 0.0 && expectedDurationMs > 0L) {
            val apartSec = abs(candidateDurationSec - expectedDurationMs / 1000.0)
            // Example: 210 s against 200 000 ms is 10 s apart and costs 0.15. 220 s would cost
            // 0.5.
            if (apartSec > 15.0) score -= 0.5 else if (apartSec > 5.0) score -= 0.15
        }
        // The spaces make variants match only as whole words, so "alive" is not "live". The titles
        // are folded but not stripped, so "(Live)" still counts.
        val expected = " ${fold(expectedTitle)} "
        val candidate = " ${fold(candidateTitle)} "
        if (VARIANTS.any { " $it " in candidate && " $it " !in expected }) score -= 0.5
        // The penalties can push the score below 0, so it is clamped.
        return score.coerceIn(0.0, 1.0)
    }

    fun isSyncedAcceptance(score: Double): Boolean = score >= SYNCED_ACCEPTANCE

    fun isPlainAcceptance(score: Double): Boolean = score >= PLAIN_ACCEPTANCE

    // Equal titles give 1; a candidate holding every expected word (an added suffix) at least
    // 0.85; else the share of common words (Dice).
    private fun titleSimilarity(expected: String, candidate: String): Double {
        val a = words(strip(expected))
        val b = words(strip(candidate))
        if (a.isEmpty() || b.isEmpty()) return 0.0
        if (a == b) return 1.0
        // Dice example: {a, b, c} against {a, b, d} gives 2·2 / 6 ≈ 0.67.
        val dice = 2.0 * a.intersect(b.toSet()).size / (a.size + b.size)
        // Example: "hello" against "hello world edit" has Dice 2·1 / 4 = 0.5, which is raised to
        // 0.85.
        return if (b.containsAll(a)) maxOf(dice, 0.85) else dice
    }

    // 1 when any credited name matches one on the other side, else the share of common words.
    private fun artistSimilarity(expected: String, candidate: String): Double {
        val a = names(expected)
        val b = names(candidate)
        if (a.isEmpty() || b.isEmpty()) return 0.0
        if (a.any { it in b }) return 1.0
        val aw = a.flatMap { it.split(' ') }.toSet()
        val bw = b.flatMap { it.split(' ') }.toSet()
        return 2.0 * aw.intersect(bw).size / (aw.size + bw.size)
    }

    /**
     * Names are split before folding, because fold turns "&" and "/" into spaces and would erase
     * the separators.
     */
    private fun names(artist: String): List<String> =
        Normalizer.normalize(artist, Normalizer.Form.NFKC).lowercase(Locale.ROOT)
            .split(ARTIST_SEPARATORS)
            .map { fold(it) }
            .filter { it.isNotEmpty() }

    private fun strip(title: String): String =
        Normalizer.normalize(title, Normalizer.Form.NFKC).lowercase(Locale.ROOT)
            .replace(BRACKETS, " ")
            .replace(FEATURING, " ")

    private fun fold(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFKC).lowercase(Locale.ROOT).replace(NON_WORD, " ").trim()

    private fun words(text: String): List<String> = fold(text).split(' ').filter { it.isNotEmpty() }
}
