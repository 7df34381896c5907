/*
 * Turns a Musixmatch macro-call JSON response into lyric lines for one expected track. It rejects
 * the response unless the matcher section passes the repository's same-recording check against the
 * title, artist and duration given at construction. Timed subtitles from the first subtitle entry
 * are preferred, and plain lyrics text is the fallback. A failed response, a missing body, an
 * unread body or no usable lyrics all give null.
 */
package com.fentafen.data.repository

import android.util.Log

import com.fentafen.data.lyrics.LrcLyricsParser
import com.fentafen.data.lyrics.parsePlainLyrics

import com.fentafen.domain.model.LyricLine

import okhttp3.Response

import org.json.JSONObject

internal class MusixmatchParsedLyrics(
    private val repo: MusicRepositoryImpl,
    private val title: String,
    private val expectedArtist: String,
    private val durationMs: Long
) {
    /**
     * Every later lookup reads from the same macro_calls object, so a missing message, body or
     * macro_calls makes all of them null.
     */
    operator fun invoke(response: Response): List<LyricLine>? {
        if (!response.isSuccessful) return null
        val body = response.body ?: return null
        val jsonStr = repo.readUtf8Limited(body, 2L * 1024 * 1024) ?: return null
        val json = JSONObject(jsonStr)
        val macroCalls = json.optJSONObject("message")?.optJSONObject("body")?.optJSONObject("macro_calls")

        // Same recording check: don't splice a different song's lyrics in
        // if the API returned a non-matching track
        val matcher = macroCalls
            ?.optJSONObject("matcher.track.get")
            ?.optJSONObject("message")
            ?.optJSONObject("body")
            ?.optJSONObject("track")
        // Blank values and the literal text "null" count as absent, so the match check gets null
        // instead of a bogus string.
        val returnedTitle = matcher?.optString("track_name")?.takeIf { it.isNotBlank() && it != "null" }
        val returnedArtist = matcher?.optString("artist_name")?.takeIf { it.isNotBlank() && it != "null" }
        // A missing track_length gives the 0.0 default, which this filter turns into null along
        // with negative or non-finite values.
        val returnedDurationSec = matcher
            ?.optDouble("track_length", 0.0)
            ?.takeIf { it.isFinite() && it > 0.0 }
        if (!repo.musixmatchMatchIsOurs(title, expectedArtist, returnedTitle, returnedArtist, returnedDurationSec, durationMs)) {
            Log.d("MusicRepository", "Musixmatch returned a different recording for \"$title\"; ignored")
            return null
        }

        // First try subtitle_body
        val subtitleBody = macroCalls
            ?.optJSONObject("track.subtitles_get")
            ?.optJSONObject("message")
            ?.optJSONObject("body")
            ?.optJSONArray("subtitle_list")
            ?.takeIf { it.length() > 0 }
            ?.getJSONObject(0)
            ?.optJSONObject("subtitle")
            ?.optString("subtitle_body")
        // If the subtitle text parses to no lines, control falls through to the plain lyrics
        // instead of returning an empty list.
        if (!subtitleBody.isNullOrBlank()) {
            val parsed = LrcLyricsParser.parse(subtitleBody)
            if (parsed.isNotEmpty()) return parsed
        }
        // Fall back to lyrics_body (no timestamp)
        val lyricsBody = macroCalls
            ?.optJSONObject("track.lyrics_get")
            ?.optJSONObject("message")
            ?.optJSONObject("body")
            ?.optJSONObject("lyrics")
            ?.optString("lyrics_body")
        if (!lyricsBody.isNullOrBlank()) {
            // The regex has no DOTALL flag, so it removes from the marker to the end of that line
            // only, in any letter case.
            val cleanLyrics = lyricsBody
                .replace(Regex("(?i)\\*\\*\\*\\*\\*\\*\\* This Lyrics is NOT for Commercial use.*"), "")
                .trim()
            if (cleanLyrics.isNotEmpty()) {
                return parsePlainLyrics(cleanLyrics)
            }
        }
        return null
    }
}
