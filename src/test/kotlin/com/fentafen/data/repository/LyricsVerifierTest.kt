/*
 * Checks LyricsVerifier's score for a provider's title, artist and duration against an expected
 * track, and the two acceptance checks built on that score. Synced acceptance allows a partly
 * matching artist; plain acceptance does not. score() fixes the expected side at "Baarish Ki
 * Chitthi" by Aarav Malhotra, 224 000 ms, so each test changes only the candidate.
 */
package com.fentafen.data.repository

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The verifier's accept and reject rules for a provider's track. */
class LyricsVerifierTest {
    /**
     * durationSec defaults to null, so most cases judge title and artist alone. The expected title
     * can be overridden to test variant handling.
     */
    private fun score(
        title: String?,
        artist: String?,
        durationSec: Double? = null,
        expectedTitle: String = "Baarish Ki Chitthi",
        expectedArtist: String = "Aarav Malhotra",
    ) = LyricsVerifier.candidateScore(expectedTitle, expectedArtist, title, artist, durationSec, 224_000L)

    @Test
    fun sameTrackPassesBothAcceptances() {
        // The title differs only in case, the artist field adds a second name and the duration is
        // 1 s longer, yet both checks accept it.
        val s = score("Baarish ki Chitthi", "Aarav Malhotra, Meera Kapoor", 225.0)
        assertTrue(LyricsVerifier.isSyncedAcceptance(s))
        assertTrue(LyricsVerifier.isPlainAcceptance(s))
    }

    @Test
    fun sameTitleByAnotherArtistIsRejected() {
        assertFalse(LyricsVerifier.isSyncedAcceptance(score("Baarish Ki Chitthi", "Nova Reyes")))
    }

    @Test
    fun anotherSongByTheArtistIsRejected() {
        assertFalse(LyricsVerifier.isSyncedAcceptance(score("Bheegi Sadak", "Aarav Malhotra")))
    }

    @Test
    fun aDurationFarOffIsRejected() {
        // 228 s, 4 s over 224 s, is accepted; 260 s, 36 s over, is rejected.
        assertTrue(LyricsVerifier.isSyncedAcceptance(score("Baarish Ki Chitthi", "Aarav Malhotra", 228.0)))
        assertFalse(LyricsVerifier.isSyncedAcceptance(score("Baarish Ki Chitthi", "Aarav Malhotra", 260.0)))
    }

    @Test
    fun aVariantIsRejectedUnlessAskedFor() {
        // A parenthesised "Remix" is rejected unless the expected title itself contains the word.
        assertFalse(LyricsVerifier.isSyncedAcceptance(score("Baarish Ki Chitthi (Remix)", "Aarav Malhotra")))
        assertTrue(
            LyricsVerifier.isSyncedAcceptance(
                score("Baarish Ki Chitthi (Remix)", "Aarav Malhotra", expectedTitle = "Baarish Ki Chitthi Remix")
            )
        )
    }

    @Test
    fun titleAloneCountsWhenTheCandidateHasNoArtist() {
        assertTrue(LyricsVerifier.isPlainAcceptance(score("Baarish Ki Chitthi", null)))
        assertTrue(LyricsVerifier.isPlainAcceptance(score("Baarish Ki Chitthi - From Monsoon Letters", null)))
        // A title that is only part of the expected one, with no artist to help, is not accepted.
        assertFalse(LyricsVerifier.isSyncedAcceptance(score("Baarish", null)))
    }

    @Test
    fun aPartlyMatchingArtistIsEnoughForSyncedLyricsButNotPlainText() {
        val s = score("Baarish Ki Chitthi", "Aarav Kumar Singh")
        assertTrue(LyricsVerifier.isSyncedAcceptance(s))
        assertFalse(LyricsVerifier.isPlainAcceptance(s))
    }

    @Test
    fun noTitleScoresZero() {
        // A missing or blank title scores exactly 0.0; the delta of 0.0 allows no tolerance.
        assertEquals(0.0, score(null, "Aarav Malhotra"), 0.0)
        assertEquals(0.0, score(" ", "Aarav Malhotra"), 0.0)
    }
}
