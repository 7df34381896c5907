/*
 * Checks the artwork URL policy on literal inputs. normalize turns http into https, unescapes the
 * doubly escaped ampersand and drops the fragment. It rewrites a sized image-host path to one
 * fixed square size, and returns null for an audio file, a URL with a space or a non-http scheme.
 * candidates filters URLs by their expire parameter and may add thumbnail fallbacks.
 */
package com.fentafen.core.image

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ArtworkUrlPolicyTest {
    @Test
    fun normalizeDecodesUpgradesAndRejects() {
        assertEquals(
            "https://c.saavncdn.com/a.jpg?x=1&y=2",
            ArtworkUrlPolicy.normalize("http://c.saavncdn.com/a.jpg?x=1&amp;amp;y=2#frag"),
        )
        // The requested w2000-h500 is replaced outright by w1024-h1024-l90-rj, so neither the
        // width nor the height of the input survives.
        assertEquals(
            "https://lh3.googleusercontent.com/p=w1024-h1024-l90-rj",
            ArtworkUrlPolicy.normalize("https://lh3.googleusercontent.com/p=w2000-h500"),
        )
        assertNull(ArtworkUrlPolicy.normalize("https://cdn.example/song.mp3"))
        assertNull(ArtworkUrlPolicy.normalize("https://cdn.example/a b.jpg"))
        assertNull(ArtworkUrlPolicy.normalize("ftp://cdn.example/a.jpg"))
    }

    @Test
    fun candidatesAddVideoFallbacksAndDropExpiredUrls() {
        val expired = "https://cdn.example/a.jpg?expire=100"
        // expire=100 is before nowEpochSeconds 200, so the URL is left out and only the two
        // i.ytimg.com fallbacks built from the id remain; for the saavn_ id below, the same URL is
        // returned as the only candidate.
        assertEquals(
            listOf("https://i.ytimg.com/vi/abcdefghijk/hqdefault.jpg", "https://i.ytimg.com/vi/abcdefghijk/mqdefault.jpg"),
            ArtworkUrlPolicy.candidates("abcdefghijk", expired, nowEpochSeconds = 200),
        )
        assertEquals(listOf(expired), ArtworkUrlPolicy.candidates("saavn_abcdefgh", expired, nowEpochSeconds = 200))
    }
}
