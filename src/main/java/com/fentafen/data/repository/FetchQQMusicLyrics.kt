/*
 * Fetches synced lyrics from QQ Music in two requests. A search asking for five songs is scored by
 * LyricsVerifier against the expected title, artist and duration, then a lyric lookup for the
 * winning songmid returns base64 LRC text that is decoded and parsed by LrcLyricsParser. Any
 * failed status, missing field, rejected score, empty parse or exception gives null.
 */
package com.fentafen.data.repository

import android.util.Base64
import android.util.Log
import com.fentafen.data.lyrics.LrcLyricsParser
import com.fentafen.domain.model.LyricLine
import java.net.URLEncoder
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Searches QQ Music, picks the best-scoring song for the expected title and artist,
 * then downloads and parses its base64-encoded LRC lyrics.
 */
internal suspend fun MusicRepositoryImpl.fetchQQMusicLyrics(query: String, expectedTitle: String, expectedArtist: String): List<LyricLine>? {
    return try {
        val q = URLEncoder.encode(query, "UTF-8")
        val searchUrl = "https://c.y.qq.com/soso/fcgi-bin/client_search_cp?w=$q&format=json&p=1&n=5"

        val searchReq = Request.Builder().url(searchUrl).header("User-Agent", "Mozilla/5.0").build()
        val songMid = withCancellableResponse(searchReq) { response ->
            if (!response.isSuccessful) return@withCancellableResponse null
            val body = response.body ?: return@withCancellableResponse null
            val raw = readUtf8Limited(body, 2_097_152L) ?: return@withCancellableResponse null
            val j = JSONObject(raw)

            val list = j.optJSONObject("data")?.optJSONObject("song")?.optJSONArray("list")
                ?: return@withCancellableResponse null
            if (list.length() <= 0) return@withCancellableResponse null

            var bestMid: String? = null
            // The strict greater-than below means a tie keeps the earlier song in list order.
            var bestScore = -1.0
            for (i in 0 until list.length()) {
                val o = list.getJSONObject(i)
                // Entries without a songmid are skipped because the lyric request needs it;
                // songname is preferred over name for the title.
                val mid = o.optString("songmid").takeIf { it.isNotBlank() } ?: continue
                val title = o.optString("songname").takeIf { it.isNotBlank() } ?: o.optString("name").takeIf { it.isNotBlank() }
                val singerArr = o.optJSONArray("singer")
                // Singers A and B give "A, B"; a join that is blank, such as a single singer with
                // no name, becomes null.
                val artist = singerArr?.let { arr ->
                    (0 until arr.length()).joinToString(", ") { idx ->
                        arr.optJSONObject(idx)?.optString("name") ?: ""
                    }.takeIf { it.isNotBlank() }
                }
                val interval = o.optInt("interval", 0)
                // A missing or non-positive interval is passed as a null duration rather than
                // zero.
                val duration = if (interval > 0) interval.toDouble() else null
                val score = LyricsVerifier.candidateScore(expectedTitle, expectedArtist, title, artist, duration)
                if (score > bestScore) {
                    bestMid = mid
                    bestScore = score
                }
            }
            // The best candidate is used only if isSyncedAcceptance accepts its score; otherwise
            // the lookup returns null without the second request.
            bestMid.takeIf { it != null && LyricsVerifier.isSyncedAcceptance(bestScore) }
        } ?: return null

        val lyricUrl = "https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg?songmid=$songMid&format=json&nobase64=0"
        val lyricReq = Request.Builder()
            .url(lyricUrl)
            .header("User-Agent", "Mozilla/5.0")
            .header("Referer", "https://y.qq.com")
            .build()

        val lines = withCancellableResponse(lyricReq) { response ->
            if (!response.isSuccessful) return@withCancellableResponse null
            val body = response.body ?: return@withCancellableResponse null
            val raw = readUtf8Limited(body, 2_097_152L) ?: return@withCancellableResponse null
            val j = JSONObject(raw)
            val lyricB64 = j.optString("lyric")
            if (lyricB64.isBlank()) return@withCancellableResponse null

            // The lyric field is base64, so it is decoded and read as UTF-8 before LRC parsing;
            // malformed base64 throws and lands in the catch block.
            val lrc = String(Base64.decode(lyricB64, Base64.DEFAULT), Charsets.UTF_8)
            val parsed = LrcLyricsParser.parse(lrc)
            if (parsed.isNotEmpty()) parsed else null
        }

        lines?.takeIf { it.isNotEmpty() }
    } catch (error: Exception) {
        // Every caught exception passes through rethrowCancellation before it is logged at debug
        // level and turned into null.
        rethrowCancellation(error)
        Log.d("MusicRepository", "QQ Music lyrics unavailable", error)
        null
    }
}
