package com.fentafen.data.repository

import android.util.Log
import com.fentafen.data.translation.providerLyricTranslations
import com.fentafen.domain.model.LyricLine
import com.google.gson.JsonParser
import java.net.URLEncoder
import okhttp3.Request

/**
 * Musixmatch's desktop API: a user token (kept for the process), then one macro call that matches
 * the track and returns its subtitles and lyrics, read by [MusixmatchParsedLyrics]; and the
 * community translations of a matched track.
 */
internal class MusixmatchLyrics(private val repo: MusicRepositoryImpl) {
    /**
     * Volatile so a token fetched on one thread is seen by the others; two first calls at once may
     * each fetch one, and the last write wins.
     */
    @Volatile private var userToken: String? = null

    /** Lyrics for the clean title, then for [originalTitle] when it differs. */
    suspend fun getLyrics(title: String, artist: String, durationMs: Long, originalTitle: String): List<LyricLine>? =
        fetch(title, artist, durationMs, artist)
            ?: originalTitle.trim().takeIf { it.isNotEmpty() && it != title }?.let { fetch(it, artist, durationMs, artist) }

    /** Asks with [artist] (may be empty) and checks the match against [expectedArtist]. */
    suspend fun fetch(title: String, artist: String, durationMs: Long, expectedArtist: String): List<LyricLine>? = try {
        // Without a token no lyrics request is made.
        val token = token()
        if (token == null) {
            null
        } else {
            // Duration is sent in whole seconds, so 215900 ms becomes 215; it is left out when
            // unknown.
            val url = "$BASE/macro.subtitles.get?format=json&namespace=lyrics_richsynched&subtitle_format=lrc" +
                "&app_id=$APP_ID&usertoken=${encode(token)}&q_track=${encode(title)}&q_artist=${encode(artist)}" +
                (if (durationMs > 0L) "&q_duration=${durationMs / 1000L}" else "")
            // An empty result counts as no lyrics, so getLyrics goes on to try the original title.
            repo.withCancellableResponse(request(url)) { MusixmatchParsedLyrics(repo, title, expectedArtist, durationMs)(it) }
                ?.takeIf { it.isNotEmpty() }
        }
    } catch (e: Exception) {
        // Cancellation propagates; network or parse failures give null.
        repo.rethrowCancellation(e)
        Log.d("MusicRepository", "Musixmatch lyrics unavailable", e)
        null
    }

    /** Community translations into [language] by line index of [lyrics]; empty when there are none. */
    suspend fun translations(title: String, artist: String, lyrics: List<LyricLine>, language: String): Map<Int, String> {
        val token = token() ?: return emptyMap()
        val matcherUrl = "$BASE/matcher.track.get?format=json&app_id=$APP_ID&usertoken=${encode(token)}" +
            "&q_track=${encode(title)}&q_artist=${encode(artist)}"
        // The translations request is only made once the matcher has returned a track id; no match
        // gives an empty map.
        val trackId = repo.withCancellableResponse(request(matcherUrl)) { response ->
            if (!response.isSuccessful) return@withCancellableResponse null
            // Response bodies are read up to MAX_BYTES.
            response.body?.let { repo.readUtf8Limited(it, MAX_BYTES) }
                ?.let { JsonParser.parseString(it).asJsonObject }
                ?.getAsJsonObject("message")?.getAsJsonObject("body")?.getAsJsonObject("track")
                ?.get("track_id")?.asLong
        } ?: return emptyMap()
        val url = "$BASE/crowd.track.translations.get?format=json&app_id=$APP_ID&usertoken=${encode(token)}" +
            "&track_id=$trackId&selected_language=${encode(language)}&comment_format=text&part=user"
        return repo.withCancellableResponse(request(url)) { response ->
            if (!response.isSuccessful) return@withCancellableResponse null
            response.body?.let { repo.readUtf8Limited(it, MAX_BYTES) }
                ?.let { JsonParser.parseString(it).asJsonObject }
                ?.getAsJsonObject("message")?.getAsJsonObject("body")
                ?.let { providerLyricTranslations(it, lyrics, language) }
        }.orEmpty()
    }

    /**
     * Only a non-null token is remembered, so a failed token fetch is tried again on the next
     * call.
     */
    private suspend fun token(): String? = userToken ?: repo.withCancellableResponse(
        request("$BASE/token.get?format=json&app_id=$APP_ID&user_language=en")
    ) { repo.extractMusixmatchToken(it) }?.also { userToken = it }

    private fun request(url: String) = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0").build()

    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")

    private companion object {
        const val BASE = "https://apic-desktop.musixmatch.com/ws/1.1"
        const val APP_ID = "web-desktop-app-v1.0"
        // 2 MiB cap on each response body read.
        const val MAX_BYTES = 2_097_152L
    }
}

/** Musixmatch lyrics asked with [artist] and matched against [expectedArtist]. */
internal suspend fun MusicRepositoryImpl.fetchMusixmatchLyrics(
    title: String,
    artist: String,
    durationMs: Long,
    expectedArtist: String = artist,
): List<LyricLine>? = musixmatchLyrics.fetch(title, artist, durationMs, expectedArtist)
