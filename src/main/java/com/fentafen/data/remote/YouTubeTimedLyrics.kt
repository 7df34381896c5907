package com.fentafen.data.remote

import com.fentafen.domain.model.LyricLine
import com.fentafen.domain.model.WordCue
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request

// A video's lyrics from its caption track: the watch page names the tracks, and the first one is
// read as json3 events (tStartMs, dDurationMs, segs of utf8 text with tOffsetMs).

private val PLAYER_RESPONSE = Regex("""ytInitialPlayerResponse\s*=\s*(\{.*?\});\s*(?:var |</script>)""", RegexOption.DOT_MATCHES_ALL)

/**
 * Makes two fetches: the watch page, then the first caption track as json3. Null when any piece is
 * missing.
 */
private suspend fun YouTubeInnerTube.captionEvents(videoId: String, client: OkHttpClient): List<JsonObject>? {
    val page = executeJsonRequest(client, Request.Builder().url("https://www.youtube.com/watch?v=$videoId").build())
        ?: return null
    // The lazy match stops at the first "};" followed by "var " or "</script>", where the embedded
    // player JSON ends.
    val player = PLAYER_RESPONSE.find(page)?.groupValues?.get(1)?.let { JsonParser.parseString(it).asJsonObject } ?: return null
    // Only the first caption track is read, whatever its language.
    val baseUrl = player.getAsJsonObject("captions")
        ?.getAsJsonObject("playerCaptionsTracklistRenderer")
        ?.getAsJsonArray("captionTracks")
        ?.firstOrNull()?.asJsonObject
        ?.get("baseUrl")?.asString
        ?: return null
    // baseUrl already carries a query string, so fmt is appended with '&'.
    val captions = executeJsonRequest(client, Request.Builder().url("$baseUrl&fmt=json3").build()) ?: return null
    // Events that are not JSON objects are dropped.
    return JsonParser.parseString(captions).asJsonObject.getAsJsonArray("events")
        ?.mapNotNull { it.takeIf { event -> event.isJsonObject }?.asJsonObject }
}

/**
 * Null when the key is missing or its value is not a primitive.
 */
private fun JsonObject.long(key: String): Long? = get(key)?.takeIf { it.isJsonPrimitive }?.asLong

private fun JsonArray.segmentTexts(): List<Pair<String, Long?>> = mapNotNull { element ->
    val seg = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
    // Segments without utf8 text are dropped; tOffsetMs may be absent.
    val text = seg.get("utf8")?.asString ?: return@mapNotNull null
    text to seg.long("tOffsetMs")
}

/** One line per caption event, at its start time; null when the video has no captions. */
suspend fun YouTubeInnerTube.getYouTubeTimedLyrics(videoId: String, client: OkHttpClient): List<LyricLine>? =
    captionEvents(videoId, client)?.mapNotNull { event ->
        val start = event.long("tStartMs") ?: return@mapNotNull null
        val text = event.getAsJsonArray("segs")?.segmentTexts()?.joinToString("") { it.first }
            ?.replace('\n', ' ')?.trim()
        text?.takeIf { it.isNotEmpty() }?.let { LyricLine(start, it) }
    }?.takeIf { it.isNotEmpty() }

/**
 * Caption events whose segments carry their own offsets become lines with word cues: a word lasts
 * until the next one starts, the last until the event ends. Null unless some line has word cues.
 */
suspend fun YouTubeInnerTube.getYouTubeWordTimedLyrics(videoId: String, client: OkHttpClient): List<LyricLine>? {
    val lines = captionEvents(videoId, client)?.mapNotNull { event ->
        val start = event.long("tStartMs") ?: return@mapNotNull null
        // An event without dDurationMs ends where it starts.
        val end = start + (event.long("dDurationMs") ?: 0L)
        val segments = event.getAsJsonArray("segs")?.segmentTexts().orEmpty()
        val text = segments.joinToString("") { it.first }.replace('\n', ' ').trim()
        if (text.isEmpty()) return@mapNotNull null
        // Blank segments stay in the line text but get no cue.
        val timed = segments.filter { it.first.isNotBlank() }
        // The first segment's offset is 0 when it is left out.
        val cues = if (timed.size > 1 && timed.drop(1).all { it.second != null }) {
            timed.mapIndexed { index, (word, offset) ->
                val cueStart = start + (offset ?: 0L)
                // Example: an event at 1000 ms lasting 900, with offsets 0 and 400, gives cues
                // from 1000 to 1400 and from 1400 to 1900.
                val cueEnd = timed.getOrNull(index + 1)?.second?.let { start + it } ?: end
                // Each cue lasts at least 1 ms, even when offsets repeat or the event has no
                // duration.
                WordCue(word.trim(), cueStart, maxOf(cueEnd, cueStart + 1L))
            }
        } else null
        LyricLine(start, text, wordCues = cues)
    }
    // Lines without cues are kept, as long as at least one line has cues.
    return lines?.takeIf { list -> list.any { it.wordCues != null } }
}
