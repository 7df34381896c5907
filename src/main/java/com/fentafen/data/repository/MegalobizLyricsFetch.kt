/*
 * Looks up lyrics on Megalobiz in two sequential requests: a search page whose first /lrc/maker/
 * link names the result page, then that page, whose lrc_N_lyrics span holds the LRC text. Each
 * body is read up to 2 MiB, and a failed status, oversized body or missing match yields null.
 */
package com.fentafen.data.repository

import android.util.Log
import com.fentafen.data.lyrics.LrcLyricsParser
import com.fentafen.data.remote.HtmlEntities
import com.fentafen.domain.model.LyricLine
import java.net.URLEncoder
import okhttp3.Request

private val MEGALOBIZ_RESULT = Regex("""href="(/lrc/maker/[^"]+)"""")
private val MEGALOBIZ_LYRICS = Regex("""<span[^>]*id="lrc_\d+_lyrics"[^>]*>(.*?)</span>""", RegexOption.DOT_MATCHES_ALL)

/**
 * Searches Megalobiz's LRC files and reads the first result's LRC from its page; null when there
 * is no result, no timed line, or a request fails.
 */
internal suspend fun MusicRepositoryImpl.fetchMegalobizLyrics(query: String): List<LyricLine>? = try {
    val search = Request.Builder()
        .url("https://www.megalobiz.com/search/all?qry=${URLEncoder.encode(query, "UTF-8")}")
        .header("User-Agent", "Mozilla/5.0")
        .build()
    val path = withCancellableResponse(search) { response ->
        if (!response.isSuccessful) return@withCancellableResponse null
        // An oversized body reads as null, so no path is taken and the second request is skipped.
        response.body?.let { readUtf8Limited(it, 2_097_152L) }?.let { MEGALOBIZ_RESULT.find(it)?.groupValues?.get(1) }
    }
    path?.let {
        val page = Request.Builder().url("https://www.megalobiz.com$it").header("User-Agent", "Mozilla/5.0").build()
        withCancellableResponse(page) { response ->
            if (!response.isSuccessful) return@withCancellableResponse null
            val html = response.body?.let { body -> readUtf8Limited(body, 2_097_152L) } ?: return@withCancellableResponse null
            val lrc = MEGALOBIZ_LYRICS.find(html)?.groupValues?.get(1) ?: return@withCancellableResponse null
            // Breaks become newlines before the other tags are stripped, which keeps LRC lines
            // apart; entities are decoded last so a decoded '<' survives.
            LrcLyricsParser.parse(HtmlEntities.decode(lrc.replace(Regex("(?i)<br\\s*/?>"), "\n").replace(Regex("<[^>]+>"), "")))
                .takeIf { lines -> lines.isNotEmpty() }
        }
    }
} catch (e: Exception) {
    // Cancellation propagates; only other failures become null.
    rethrowCancellation(e)
    Log.d("MusicRepository", "Megalobiz lyrics unavailable", e)
    null
}
