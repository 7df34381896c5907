/*
 * Decides whether a search result is the same track as an expected one, comparing normalized
 * titles, artist words and durations. Both normalize functions lowercase their input and reduce it
 * to ASCII letters, digits and single spaces. isMatch runs its checks in a fixed order, and any of
 * them can reject: variant keywords first, then title token overlap, then artist, then duration.
 */
package com.fentafen.data.repository

object TrackIdentityVerifier {
    private val ARTIFACT_REGEX =
        Regex("\\((official|audio|video|lyrics|lyric|hd|4k|visualizer|visualiser|mv|music video|topic).*?\\)|\\[.*?\\]", RegexOption.IGNORE_CASE)
    private val FEAT_REGEX = Regex("\\b(feat|ft)\\.?\\s+.*", RegexOption.IGNORE_CASE)
    private val NON_ALNUM = Regex("[^a-z0-9\\s]")

    /**
     * For example, "Song (Official Video) [HD] feat. X" becomes "song". Letters outside a-z are
     * turned into spaces, so "Café" becomes "caf".
     */
    fun normalizeTitle(raw: String): String {
        return raw.lowercase()
            .replace(ARTIFACT_REGEX, " ")
            .replace(FEAT_REGEX, " ")
            .replace(NON_ALNUM, " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    fun normalizeArtist(raw: String): String {
        return raw.lowercase()
            .replace(NON_ALNUM, " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    fun isMatch(
        expectedTitle: String,
        expectedArtist: String,
        candidateTitle: String?,
        candidateArtist: String?,
        expectedDurationMs: Long = 0L,
        candidateDurationMs: Long = 0L
    ): Boolean {
        // A blank title on either side, or one that normalizes to nothing, is never a match.
        if (expectedTitle.isBlank() || candidateTitle.isNullOrBlank()) return false
        val expNorm = normalizeTitle(expectedTitle)
        val candNorm = normalizeTitle(candidateTitle)
        if (expNorm.isBlank() || candNorm.isBlank()) return false

        // Each variant is wanted only if the normalized expected title contains one of its
        // keywords. Brackets are stripped earlier, so only titles like "(Karaoke Version)" keep
        // their keyword.
        fun wantsVariant(keywords: List<String>): Boolean = keywords.any { expNorm.contains(it) }
        val wantsInstrumental = wantsVariant(listOf("instrumental", "karaoke", "piano version", "backing track"))
        val wantsCover = wantsVariant(listOf("cover", "tribute"))
        val wantsLofi = wantsVariant(listOf("lofi")) || " $expNorm ".contains(" lo fi ")
        val wantsRemix = wantsVariant(listOf("remix", "sped up", "slowed"))

        // The candidate is rejected if it is a variant the expected title does not ask for,
        // checked by keyword in the normalized text, where "lo-fi" reads as the words "lo fi".
        if (!wantsInstrumental && (candNorm.contains("instrumental") || candNorm.contains("karaoke") || candNorm.contains("backing track") || candNorm.contains("piano version"))) return false
        if (!wantsCover && (candNorm.contains("cover") || candNorm.contains("tribute") || candNorm.contains("originally performed by"))) return false
        if (!wantsLofi && (candNorm.contains("lofi") || " $candNorm ".contains(" lo fi "))) return false
        if (!wantsRemix && (candNorm.contains("sped up") || candNorm.contains("slowed") || candNorm.contains("fitness remix") || candNorm.contains("tabata"))) return false

        // Single-character tokens are dropped on both sides. A token counts as matched if it is a
        // candidate word or just a substring of the candidate title.
        val expTokens = expNorm.split(" ").filter { it.length > 1 }
        if (expTokens.isEmpty()) return false
        val candTokens = candNorm.split(" ").filter { it.length > 1 }.toSet()
        val matched = expTokens.count { candTokens.contains(it) || candNorm.contains(it) }
        // Titles with up to two tokens need every token; longer ones need half, rounded up, so 5
        // tokens need 3.
        val required = if (expTokens.size <= 2) expTokens.size else (expTokens.size + 1) / 2
        if (matched < required) return false

        val titleExact = candNorm == expNorm
        val expArtist = normalizeArtist(expectedArtist)
        // The artist check is skipped when no real expected artist is given. A candidate with no
        // artist is accepted only on an exact title match; otherwise at least one expected artist
        // word must appear inside the candidate artist.
        if (expArtist.isNotBlank() && expArtist != "unknown artist") {
            val candArtist = normalizeArtist(candidateArtist.orEmpty())
            if (candArtist.isBlank()) {
                if (!titleExact) return false
            } else {
                val artistTokens = expArtist.split(" ").filter { it.length > 1 }
                if (artistTokens.isNotEmpty() && artistTokens.none { candArtist.contains(it) }) return false
            }
        }

        // Durations are compared only when both exceed 90 seconds, so the default 0 skips the
        // check. For example, 200000 against 270000 differs by 70 seconds and is rejected.
        if (expectedDurationMs > 90_000L && candidateDurationMs > 90_000L) {
            if (kotlin.math.abs(expectedDurationMs - candidateDurationMs) > 60_000L) return false
        }

        return titleExact || expTokens.size < 4 || matched >= 2
    }
}
