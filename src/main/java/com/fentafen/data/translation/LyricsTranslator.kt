/*
 * Translates single lyric lines over HTTP. translate first checks a shared in-memory map, then
 * asks two JSON services in turn through fetch, which runs on the IO dispatcher and turns failures
 * into null. Only real answers are stored, so a line that failed is asked again on the next call.
 * Every read and write of the map locks on the map itself.
 */
package com.fentafen.data.translation

import android.util.Log
import com.fentafen.data.remote.awaitResponse
import com.fentafen.data.remote.readTextLimited
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Machine translation of one lyric line: Google's public endpoint, then MyMemory when that gives
 * nothing. Answers are remembered for the process by [semanticTranslationKey]. A line that cannot
 * be translated comes back unchanged, which [loadLyricTranslations] counts as a failure.
 */
class LyricsTranslator(private val client: OkHttpClient) {
    /**
     * With access order on and removeEldestEntry, this is a least-recently-used cache: when a put
     * brings the size to 501, the entry read or written longest ago is dropped, so at most
     * MAX_REMEMBERED answers stay.
     */
    private val answers = object : LinkedHashMap<String, String>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > MAX_REMEMBERED
    }

    /** [sourceLanguage] "auto" lets the service detect it. */
    suspend fun translate(text: String, targetLanguage: String, sourceLanguage: String): String {
        // Blank text comes back as it is, with no lookup and no request.
        if (text.isBlank()) return text
        val key = semanticTranslationKey(text, sourceLanguage, targetLanguage)
        // Reads also take the lock, because a get on an access-ordered map moves the entry and so
        // changes the map.
        synchronized(answers) { answers[key] }?.let { return it }
        val q = URLEncoder.encode(text, "UTF-8")
        // MyMemory is asked only when Google's call or its parser gives null, and "auto" is
        // renamed "autodetect" for it. When both give null, the original text is returned and
        // nothing is cached.
        val translated = fetch(
            "https://translate.googleapis.com/translate_a/single?client=gtx&sl=$sourceLanguage&tl=$targetLanguage&dt=t&q=$q",
            ::translatedTextFromGoogle,
        ) ?: fetch(
            "https://api.mymemory.translated.net/get?q=$q&langpair=" +
                URLEncoder.encode("${if (sourceLanguage == "auto") "autodetect" else sourceLanguage}|$targetLanguage", "UTF-8"),
            ::translatedTextFromMyMemory,
        ) ?: return text
        synchronized(answers) { answers[key] = translated }
        return translated
    }

    /**
     * A response that is not a success gives null; "use" closes the response on every path.
     */
    private suspend fun fetch(url: String, parse: (JsonElement) -> String?): String? = withContext(Dispatchers.IO) {
        try {
            client.newCall(Request.Builder().url(url).build()).awaitResponse().use { response ->
                if (!response.isSuccessful) return@use null
                response.body?.let { readTextLimited(it, MAX_RESPONSE_BYTES) }?.let { parse(JsonParser.parseString(it)) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.d("LyricsTranslator", "Translation service unavailable", e)
            null
        }
    }

    private companion object {
        const val MAX_REMEMBERED = 500
        /**
         * A cap of 256 KiB, handed to readTextLimited for each response body.
         */
        const val MAX_RESPONSE_BYTES = 256 * 1024
    }
}
