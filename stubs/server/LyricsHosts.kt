/*
 * The lyric and translation hosts of the replacement server: an LRCLIB-style lyrics API over the
 * catalog's LRC text (stubs/catalog.json), and a translation stand-in for Google's and MyMemory's
 * endpoints. A real translator can't run here: the stand-in answers each line as "[<language>]"
 * followed by the line's words in reverse order, in the answer format of the service asked.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.io.File
import kotlin.math.abs

/** Registers the lyric and translation hosts; called from [ReplacementServer.start]. */
fun ReplacementServer.installLyricsHosts() {
    val lrcLib = LrcLibApi(Catalog(File(dataDir, "catalog.json")))
    host("lrclib.net", lrcLib::handle)
    host("translate.googleapis.com", ::googleTranslate)
    host("api.mymemory.translated.net", ::myMemoryTranslate)
}

/**
 * `/api/get` finds one song by exact title, one of its artists and (within 2 s) its duration;
 * `/api/search` by free text `q` or by `track_name` and `artist_name`. Songs without LRC text are
 * not found.
 */
private class LrcLibApi(private val catalog: Catalog) {
    private val timestamp = Regex("""^\[[0-9:.]+]""")

    fun handle(call: Call) {
        val q = call.query
        when (call.path) {
            "/api/get" -> {
                val title = q["track_name"].orEmpty()
                val artist = q["artist_name"].orEmpty()
                val duration = q["duration"]?.toDoubleOrNull()
                val song = withLyrics().firstOrNull { song ->
                    Catalog.words(song.title) == Catalog.words(title) && artistMatches(song, artist) &&
                        (duration == null || abs(song.durationSec - duration) <= 2.0)
                } ?: return call.json(404, notFound())
                call.json(200, record(song).toString())
            }
            "/api/search" -> {
                val found = q["q"]?.let { text -> catalog.search(text).filter { it.lyrics != null } }
                    ?: q["track_name"]?.let { title ->
                        val words = Catalog.words(title)
                        withLyrics().filter { song ->
                            Catalog.words(song.title).containsAll(words) && artistMatches(song, q["artist_name"].orEmpty())
                        }
                    }
                    ?: return call.json(400, JsonObject().apply { addProperty("message", "q or track_name is required") }.toString())
                call.json(200, JsonArray().apply { found.forEach { add(record(it)) } }.toString())
            }
            else -> call.json(404, notFound())
        }
    }

    private fun withLyrics() = catalog.songs.filter { it.lyrics != null }

    // A blank artist matches any; otherwise its words must all be in one of the song's artists.
    private fun artistMatches(song: Catalog.Song, artist: String): Boolean {
        val words = Catalog.words(artist)
        return words.isEmpty() || catalog.allNames(song).any { Catalog.words(it).containsAll(words) }
    }

    private fun record(song: Catalog.Song) = JsonObject().apply {
        val lrc = song.lyrics.orEmpty()
        addProperty("id", catalog.songs.indexOf(song) + 1)
        addProperty("name", song.title)
        addProperty("trackName", song.title)
        addProperty("artistName", catalog.allNames(song).joinToString(", "))
        addProperty("albumName", catalog.album(song.albumId)?.name)
        addProperty("duration", song.durationSec.toDouble())
        // Always false here; LRCLIB sets it true for tracks marked instrumental, whose lyrics it
        // then gives as null.
        addProperty("instrumental", false)
        addProperty("plainLyrics", lrc.lines().joinToString("\n") { it.replace(timestamp, "").trim() })
        addProperty("syncedLyrics", lrc)
    }

    private fun notFound() = JsonObject().apply {
        addProperty("code", 404)
        addProperty("name", "TrackNotFound")
        addProperty("message", "Failed to find specified track")
    }.toString()
}

/** The stand-in's translation of [text] into [language]. */
private fun standInTranslation(text: String, language: String) =
    "[$language] " + text.trim().split(Regex("\\s+")).reversed().joinToString(" ")

/** `/translate_a/single?sl=&tl=&q=`: `[[[translation, source, null, null, 10]], null, sourceLanguage]`. */
private fun googleTranslate(call: Call) {
    if (call.path != "/translate_a/single") return call.text(404, "not found")
    val text = call.query["q"].orEmpty()
    val target = call.query["tl"] ?: return call.text(400, "tl is required")
    val sentence = JsonArray().apply {
        add(standInTranslation(text, target)); add(text); add(JsonNull.INSTANCE); add(JsonNull.INSTANCE); add(10)
    }
    call.json(200, JsonArray().apply {
        add(JsonArray().apply { add(sentence) })
        add(JsonNull.INSTANCE)
        // The source language answered is the one asked, or "en" for "auto" or none, whereas
        // Google reports the language it detected.
        add(call.query["sl"]?.takeIf { it != "auto" } ?: "en")
    }.toString())
}

/** `/get?q=&langpair=source|target`: MyMemory's `responseData.translatedText` with status 200. */
private fun myMemoryTranslate(call: Call) {
    if (call.path != "/get") return call.text(404, "not found")
    val text = call.query["q"].orEmpty()
    val target = call.query["langpair"]?.substringAfter('|', "")?.takeIf { it.isNotBlank() }
    val answer = if (text.isBlank() || target == null) {
        JsonObject().apply {
            add("responseData", JsonObject().apply { addProperty("translatedText", "NO QUERY SPECIFIED. EXAMPLE REQUEST: GET?Q=HELLO&LANGPAIR=EN|IT") })
            addProperty("responseStatus", 403)
        }
    } else {
        JsonObject().apply {
            add("responseData", JsonObject().apply { addProperty("translatedText", standInTranslation(text, target)) })
            addProperty("responseStatus", 200)
            addProperty("quotaFinished", false)
        }
    }
    call.json(200, answer.toString())
}
