/*
 * The music hosts of the replacement server, answered from the catalog in stubs/catalog.json:
 * the EchoSaavn-style API (song search with paging, songs by id with stream URLs per quality,
 * lyrics, artist search and details), YouTube Music search/continuation/suggestions and its home
 * page of playlist cards, the YouTube watch and playlist pages that the NewPipe replacement reads,
 * and the audio behind every stream URL (short 16-bit PCM WAV generated per track and quality).
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/** Registers every catalog host; called from [ReplacementServer.start]. */
fun ReplacementServer.installCatalogHosts() {
    val catalog = Catalog(File(dataDir, "catalog.json"))
    val saavn = SaavnApi(catalog)
    listOf("saavn.dev", "saavn.echomusic.fun", "jiosaavn-mirror.example").forEach { host(it, saavn::handle) }
    host(SAAVN_CDN) { call -> catalog.saavnAudio(call) }
    host(GOOGLEVIDEO) { call -> catalog.googleVideoAudio(call) }
    val youtube = YouTubeHosts(catalog)
    host("music.youtube.com", youtube::music)
    host("suggestqueries-clients6.youtube.com", youtube::suggestQueries)
    host("www.youtube.com", youtube::pages)
}

private const val SAAVN_CDN = "aac.saavncdn.com"
private const val SAAVN_IMAGES = "c.saavncdn.com"
private const val GOOGLEVIDEO = "rr3---sn-catalog.googlevideo.com"
private val gson = Gson()

class Catalog(file: File) {
    class Artist(val id: String, val name: String, val language: String)
    class Album(val id: String, val name: String, val year: String, val artistId: String, val playlistId: String)
    class Song(
        val id: String, val youtubeId: String, val title: String, val artistIds: List<String>,
        val featuredIds: List<String>, val albumId: String, val language: String, val year: String,
        val durationSec: Int, val lyrics: String?,
        /** Genre and trend words (absent for most songs). */
        val tags: List<String>?,
    )
    private class Data(val artists: List<Artist>, val albums: List<Album>, val tracks: List<Song>)

    private val data = gson.fromJson(file.readText(), Data::class.java)
    val artists: List<Artist> get() = data.artists
    val albums: List<Album> get() = data.albums
    val songs: List<Song> get() = data.tracks

    fun artist(id: String) = artists.firstOrNull { it.id == id }
    fun album(id: String) = albums.firstOrNull { it.id == id }
    fun song(id: String) = songs.firstOrNull { it.id == id }
    fun songByVideo(videoId: String) = songs.firstOrNull { it.youtubeId == videoId }
    fun primaryNames(song: Song) = song.artistIds.mapNotNull { artist(it)?.name }
    fun allNames(song: Song) = (song.artistIds + song.featuredIds).mapNotNull { artist(it)?.name }
    fun songsOf(artistId: String) = songs.filter { artistId in it.artistIds || artistId in it.featuredIds }

    /**
     * Songs ranked by how many query words begin a word of their title, artists, album, language
     * or tags; songs that match no word are left out.
     */
    fun search(query: String): List<Song> {
        // One-letter words ("t" of "don't") would match nearly everything; they count only alone.
        val words = words(query).let { all -> all.filter { it.length > 1 }.ifEmpty { all } }
        if (words.isEmpty()) return emptyList()
        return songs.map { song ->
            val text = words("${song.title} ${allNames(song).joinToString(" ")} ${album(song.albumId)?.name} ${song.language} ${song.tags.orEmpty().joinToString(" ")}")
            val score = words.count { w -> text.any { it.startsWith(w) } }
            val exact = words(song.title) == words
            song to score * 2 + if (exact) 1 else 0
        }.filter { it.second >= 2 }.sortedByDescending { it.second }.map { it.first }
    }

    fun searchArtists(query: String): List<Artist> {
        val words = words(query)
        if (words.isEmpty()) return emptyList()
        return artists.filter { artist -> words(artist.name).let { name -> words.all { w -> name.any { it.startsWith(w) } } } }
    }

    /** Phrases that contain [query]: titles, artist and album names, "title artist"; prefix matches first. */
    fun suggestions(query: String, limit: Int = 8): List<String> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return emptyList()
        val phrases = songs.flatMap { listOf(it.title, "${it.title} ${primaryNames(it).first()}") } +
            artists.map { it.name } + albums.map { it.name }
        return phrases.map { it.lowercase() }.distinct().filter { q in it }
            .sortedBy { if (it.startsWith(q)) 0 else 1 }.take(limit)
    }

    fun saavnAudioUrl(song: Song, kbps: Int) = "https://$SAAVN_CDN/${song.albumId}/${song.id}_$kbps.wav"
    fun imageUrl(song: Song, size: String) = "https://$SAAVN_IMAGES/${song.albumId}/${slug(song.title)}-$size.jpg"

    /** `/{albumId}/{songId}_{kbps}.wav`: the song's tone at the sample rate of that quality. */
    fun saavnAudio(call: Call) {
        val match = Regex("""^/[^/]+/([A-Za-z0-9]+)_(\d+)\.wav$""").find(call.path)
        val song = match?.let { song(it.groupValues[1]) } ?: return call.text(404, "no such file")
        // Each quality gives the same six-second tone as WAV, only at a different sample rate (96
        // → 8000 Hz, 160 → 16000 Hz, 320 → 22050 Hz), whereas the real aac.saavncdn.com serves
        // compressed AAC files for these qualities.
        val rate = when (match.groupValues[2]) { "96" -> 8_000; "160" -> 16_000; "320" -> 22_050; else -> return call.text(404, "no such quality") }
        sendAudio(call, wav(songs.indexOf(song), rate))
    }

    /** `/videoplayback?id=&itag=&expire=`: refused once the signed expiry has passed, as YouTube does. */
    fun googleVideoAudio(call: Call) {
        val song = call.query["id"]?.let(::songByVideo) ?: return call.text(404, "no such video")
        val expire = call.query["expire"]?.toLongOrNull() ?: 0L
        // Only the expiry is checked: googlevideo also refuses a URL without a valid signature,
        // but no signature parameter is read here. A missing or unparsable expire counts as 0 and
        // so always gives 403.
        if (expire < System.currentTimeMillis() / 1000) return call.text(403, "expired")
        // On YouTube, itag 140 is AAC in MP4 and itag 251 is Opus in WebM. Here both give the WAV
        // tone, at 16000 Hz and 22050 Hz.
        val rate = when (call.query["itag"]) { "140" -> 16_000; "251" -> 22_050; else -> return call.text(404, "no such itag") }
        sendAudio(call, wav(songs.indexOf(song), rate))
    }

    companion object {
        fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        fun slug(text: String) = words(text).joinToString("-")
        fun encode(text: String): String = URLEncoder.encode(text, "UTF-8")
    }
}

/** Answers the whole file, or the part a `Range: bytes=a-b` header asks for. */
internal fun sendAudio(call: Call, data: ByteArray) {
    val headers = call.exchange.responseHeaders
    headers.set("Accept-Ranges", "bytes")
    if (call.method == "HEAD") {
        headers.set("Content-Type", "audio/wav")
        headers.set("Content-Length", data.size.toString())
        call.exchange.sendResponseHeaders(200, -1)
        return
    }
    val range = call.header("Range")?.let { Regex("""bytes=(\d*)-(\d*)""").find(it) }
    if (range == null) return call.bytes(200, data, "audio/wav")
    val (from, to) = range.destructured
    val start = from.toIntOrNull() ?: (data.size - (to.toIntOrNull() ?: 0)).coerceAtLeast(0)
    val end = if (from.isEmpty()) data.size - 1 else min(to.toIntOrNull() ?: (data.size - 1), data.size - 1)
    if (start >= data.size || start > end) {
        headers.set("Content-Range", "bytes */${data.size}")
        return call.text(416, "range not satisfiable")
    }
    headers.set("Content-Range", "bytes $start-$end/${data.size}")
    call.bytes(206, data.copyOfRange(start, end + 1), "audio/wav")
}

/**
 * Six seconds of mono 16-bit PCM: a three-note arpeggio whose root note depends on the song's
 * place in the catalog, so each song sounds different.
 */
internal fun wav(seed: Int, sampleRate: Int, seconds: Int = 6): ByteArray {
    val count = sampleRate * seconds
    val root = 220.0 * 2.0.pow((seed % 12) / 12.0)
    val notes = listOf(root, root * 1.25, root * 1.5)
    val noteLength = sampleRate / 2
    val pcm = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until count) {
        val inNote = i % noteLength
        val fade = min(1.0, min(inNote, noteLength - inNote) / (sampleRate * 0.01))
        val freq = notes[(i / noteLength) % notes.size]
        pcm.putShort((sin(2 * PI * freq * i / sampleRate) * 0.3 * fade * Short.MAX_VALUE).toInt().toShort())
    }
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + count * 2); put("WAVE".toByteArray())
        put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(sampleRate); putInt(sampleRate * 2)
        putShort(2); putShort(16)
        put("data".toByteArray()); putInt(count * 2)
    }
    return ByteArrayOutputStream().apply { write(header.array()); write(pcm.array()) }.toByteArray()
}

/** The EchoSaavn-style JSON API; names are HTML-escaped as the real one sends them. */
private class SaavnApi(private val catalog: Catalog) {
    fun handle(call: Call) {
        val path = call.path
        val page = call.query["page"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 10
        when {
            path == "/api/search/songs" -> {
                val found = catalog.search(call.query["query"].orEmpty())
                call.json(200, success(paged(found.map(::song), found.size, page, limit)))
            }
            path == "/api/search/artists" -> {
                val found = catalog.searchArtists(call.query["query"].orEmpty())
                call.json(200, success(paged(found.map(::artist), found.size, page, limit)))
            }
            path.matches(Regex("^/api/songs/[^/]+/lyrics$")) -> {
                val song = catalog.song(path.split('/')[3])
                val plain = song?.lyrics?.lines()?.map { it.replace(Regex("""^\[[0-9:.]+]"""), "") }
                if (plain == null) return call.json(404, failure("Lyrics not found"))
                call.json(200, success(JsonObject().apply {
                    addProperty("lyrics", plain.joinToString("<br>") { escape(it) })
                    addProperty("snippet", escape(plain.first()))
                    addProperty("copyright", "Catalog lyrics")
                }))
            }
            path.matches(Regex("^/api/songs/[^/]+$")) -> {
                val song = catalog.song(path.substringAfterLast('/')) ?: return call.json(404, failure("Song not found"))
                call.json(200, success(JsonArray().apply { add(song(song)) }))
            }
            path.matches(Regex("^/api/artists/[^/]+$")) -> {
                val artist = catalog.artist(path.substringAfterLast('/')) ?: return call.json(404, failure("Artist not found"))
                call.json(200, success(artistDetails(artist)))
            }
            else -> call.json(404, failure("Route not found"))
        }
    }

    private fun success(data: JsonElement) = JsonObject().apply { addProperty("success", true); add("data", data) }.toString()
    private fun failure(message: String) = JsonObject().apply { addProperty("success", false); addProperty("message", message) }.toString()

    private fun paged(items: List<JsonObject>, total: Int, page: Int, limit: Int) = JsonObject().apply {
        addProperty("total", total)
        addProperty("start", page * limit)
        add("results", JsonArray().apply { items.drop(page * limit).take(limit).forEach(::add) })
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("'", "&#039;").replace("\"", "&quot;")

    private fun qualities(vararg pairs: Pair<String, String>) = JsonArray().apply {
        pairs.forEach { (quality, url) -> add(JsonObject().apply { addProperty("quality", quality); addProperty("url", url) }) }
    }

    private fun artist(artist: Catalog.Artist) = JsonObject().apply {
        addProperty("id", artist.id)
        addProperty("name", escape(artist.name))
        addProperty("role", "Singer")
        addProperty("type", "artist")
        add("image", qualities("150x150" to "https://$SAAVN_IMAGES/artists/${Catalog.slug(artist.name)}-150x150.jpg",
            "500x500" to "https://$SAAVN_IMAGES/artists/${Catalog.slug(artist.name)}-500x500.jpg"))
    }

    private fun song(song: Catalog.Song) = JsonObject().apply {
        addProperty("id", song.id)
        addProperty("name", escape(song.title))
        addProperty("type", "song")
        addProperty("year", song.year)
        addProperty("duration", song.durationSec)
        addProperty("language", song.language)
        add("album", JsonObject().apply {
            addProperty("id", song.albumId)
            addProperty("name", escape(catalog.album(song.albumId)?.name.orEmpty()))
        })
        val primary = song.artistIds.mapNotNull(catalog::artist).map(::artist)
        val featured = song.featuredIds.mapNotNull(catalog::artist).map(::artist)
        add("artists", JsonObject().apply {
            add("primary", JsonArray().apply { primary.forEach(::add) })
            add("featured", JsonArray().apply { featured.forEach(::add) })
            add("all", JsonArray().apply { (primary + featured).forEach(::add) })
        })
        add("image", qualities("50x50" to catalog.imageUrl(song, "50x50"), "150x150" to catalog.imageUrl(song, "150x150"),
            "500x500" to catalog.imageUrl(song, "500x500")))
        add("downloadUrl", qualities("96kbps" to catalog.saavnAudioUrl(song, 96), "160kbps" to catalog.saavnAudioUrl(song, 160),
            "320kbps" to catalog.saavnAudioUrl(song, 320)))
    }

    private fun artistDetails(artist: Catalog.Artist) = artist(artist).apply {
        val songs = catalog.songsOf(artist.id)
        add("topSongs", JsonArray().apply { songs.forEach { add(song(it)) } })
        add("topAlbums", JsonArray().apply {
            catalog.albums.filter { album -> album.artistId == artist.id || songs.any { it.albumId == album.id } }.forEach { album ->
                val cover = catalog.songs.first { it.albumId == album.id }
                add(JsonObject().apply {
                    addProperty("id", album.id)
                    addProperty("name", escape(album.name))
                    addProperty("year", album.year)
                    add("image", qualities("500x500" to catalog.imageUrl(cover, "500x500")))
                })
            }
        })
        add("similarArtists", JsonArray().apply {
            catalog.artists.filter { it.id != artist.id && it.language == artist.language }.forEach { other ->
                add(JsonObject().apply { addProperty("id", other.id); addProperty("name", escape(other.name)) })
            }
        })
    }
}

/** YouTube Music's InnerTube endpoints, the suggest service and the YouTube pages. */
private class YouTubeHosts(private val catalog: Catalog) {
    private val pageSize = 6

    fun music(call: Call) {
        val body = call.body.takeIf { it.isNotBlank() }?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()
        when (call.path) {
            "/youtubei/v1/search" -> {
                val token = call.query["continuation"] ?: call.query["ctoken"]
                if (token != null) {
                    val (query, offset) = String(Base64.getUrlDecoder().decode(token)).split('\n', limit = 2)
                    val shelf = shelf(query, offset.toInt())
                    return call.json(200, JsonObject().apply {
                        add("continuationContents", JsonObject().apply { add("musicShelfContinuation", shelf) })
                    }.toString())
                }
                val shelf = shelf(body.get("query")?.asString.orEmpty(), 0)
                call.json(200, obj("contents", obj("tabbedSearchResultsRenderer", obj("tabs", arr(
                    obj("tabRenderer", obj("content", obj("sectionListRenderer", obj("contents", arr(obj("musicShelfRenderer", shelf)))))),
                )))).toString())
            }
            "/youtubei/v1/music/get_search_suggestions" -> {
                val suggestions = catalog.suggestions(body.get("input")?.asString.orEmpty())
                call.json(200, obj("contents", arr(obj("searchSuggestionsSectionRenderer", obj("contents", JsonArray().apply {
                    suggestions.forEach { add(obj("searchSuggestionRenderer", obj("suggestion", runs(it)))) }
                })))).toString())
            }
            "/youtubei/v1/browse" -> {
                if (body.get("browseId")?.asString != "FEmusic_home") {
                    return call.json(404, """{"error":{"code":404,"message":"Requested entity was not found."}}""")
                }
                call.json(200, home().toString())
            }
            else -> call.json(404, """{"error":{"code":404,"message":"Requested entity was not found."}}""")
        }
    }

    /** The home page: one carousel of album playlist cards. */
    private fun home(): JsonObject {
        val cards = JsonArray().apply {
            catalog.albums.forEach { album ->
                val songs = catalog.songs.filter { it.albumId == album.id }
                add(obj("musicTwoRowItemRenderer", JsonObject().apply {
                    add("thumbnailRenderer", obj("musicThumbnailRenderer", obj("thumbnail", thumbnails(songs.first()))))
                    add("title", runs(album.name))
                    add("subtitle", runs("Album • ${catalog.artist(album.artistId)?.name} • ${songs.size} songs"))
                    add("navigationEndpoint", obj("browseEndpoint", JsonObject().apply { addProperty("browseId", "VL${album.playlistId}") }))
                }))
            }
        }
        val shelf = obj("musicCarouselShelfRenderer", JsonObject().apply {
            add("header", obj("musicCarouselShelfBasicHeaderRenderer", obj("title", runs("Albums for you"))))
            add("contents", cards)
        })
        val tab = obj("tabRenderer", obj("content", obj("sectionListRenderer", obj("contents", arr(shelf)))))
        return obj("contents", obj("singleColumnBrowseResultsRenderer", obj("tabs", arr(tab))))
    }

    /** `/complete/search?client=firefox&q=`: `[query, [suggestion, ...]]`. */
    fun suggestQueries(call: Call) {
        if (call.path != "/complete/search") return call.text(404, "not found")
        val q = call.query["q"].orEmpty()
        call.json(200, JsonArray().apply { add(q); add(JsonArray().apply { catalog.suggestions(q).forEach(::add) }) }.toString())
    }

    fun pages(call: Call) {
        when (call.path) {
            "/watch" -> call.text(200, page("ytInitialPlayerResponse", player(call.query["v"].orEmpty())), "text/html; charset=utf-8")
            "/playlist" -> {
                val album = catalog.albums.firstOrNull { it.playlistId == call.query["list"] }
                    ?: return call.text(404, "<html><body>This playlist does not exist.</body></html>", "text/html; charset=utf-8")
                call.text(200, page("ytInitialData", playlist(album)), "text/html; charset=utf-8")
            }
            else -> call.text(404, "not found")
        }
    }

    private fun shelf(query: String, offset: Int): JsonObject {
        val found = catalog.search(query)
        return JsonObject().apply {
            add("contents", JsonArray().apply { found.drop(offset).take(pageSize).forEach { add(row(it)) } })
            if (offset + pageSize < found.size) {
                // The token is only the query and the next offset, as base64url without padding,
                // so any client can build one. YouTube's continuation tokens are opaque.
                val next = Base64.getUrlEncoder().withoutPadding().encodeToString("$query\n${offset + pageSize}".toByteArray())
                add("continuations", arr(obj("nextContinuationData", JsonObject().apply { addProperty("continuation", next) })))
            }
        }
    }

    private fun row(song: Catalog.Song): JsonObject {
        val subtitle = "${catalog.allNames(song).joinToString(" & ")} • ${catalog.album(song.albumId)?.name} • " +
            "${song.durationSec / 60}:${"%02d".format(song.durationSec % 60)}"
        return obj("musicResponsiveListItemRenderer", JsonObject().apply {
            add("thumbnail", obj("musicThumbnailRenderer", obj("thumbnail", thumbnails(song))))
            add("flexColumns", arr(
                obj("musicResponsiveListItemFlexColumnRenderer", obj("text", runs(song.title))),
                obj("musicResponsiveListItemFlexColumnRenderer", obj("text", runs(subtitle))),
            ))
            add("overlay", obj("musicItemThumbnailOverlayRenderer", obj("content", obj("musicPlayButtonRenderer",
                obj("playNavigationEndpoint", obj("watchEndpoint", JsonObject().apply { addProperty("videoId", song.youtubeId) }))))))
        })
    }

    /** The player response of the watch page; its audio URLs carry a signed expiry six hours ahead. */
    private fun player(videoId: String): JsonObject {
        val song = catalog.songByVideo(videoId)
            ?: return obj("playabilityStatus", JsonObject().apply { addProperty("status", "ERROR"); addProperty("reason", "Video unavailable") })
        val expire = System.currentTimeMillis() / 1000 + 6 * 3600
        fun format(itag: Int, bitrate: Int) = JsonObject().apply {
            addProperty("itag", itag)
            addProperty("url", "https://$GOOGLEVIDEO/videoplayback?id=$videoId&itag=$itag&mime=audio%2Fwav&expire=$expire")
            addProperty("mimeType", "audio/wav")
            addProperty("bitrate", bitrate)
            addProperty("averageBitrate", bitrate)
        }
        return JsonObject().apply {
            add("playabilityStatus", JsonObject().apply { addProperty("status", "OK") })
            add("videoDetails", JsonObject().apply {
                addProperty("videoId", videoId)
                addProperty("title", song.title)
                addProperty("author", catalog.primaryNames(song).joinToString(" & "))
                addProperty("lengthSeconds", song.durationSec.toString())
            })
            add("streamingData", JsonObject().apply {
                addProperty("expiresInSeconds", "21540")
                add("formats", JsonArray())
                add("adaptiveFormats", arr(format(140, 256_000), format(251, 352_800)))
            })
        }
    }

    private fun playlist(album: Catalog.Album): JsonObject {
        val videos = JsonArray().apply {
            catalog.songs.filter { it.albumId == album.id }.forEach { song ->
                add(obj("playlistVideoRenderer", JsonObject().apply {
                    addProperty("videoId", song.youtubeId)
                    add("title", runs(song.title))
                    add("shortBylineText", runs(catalog.primaryNames(song).joinToString(" & ")))
                    addProperty("lengthSeconds", song.durationSec.toString())
                    add("thumbnail", thumbnails(song))
                }))
            }
        }
        return JsonObject().apply {
            add("metadata", obj("playlistMetadataRenderer", JsonObject().apply { addProperty("title", album.name) }))
            val list = obj("itemSectionRenderer", obj("contents", arr(obj("playlistVideoListRenderer", obj("contents", videos)))))
            val tab = obj("tabRenderer", obj("content", obj("sectionListRenderer", obj("contents", arr(list)))))
            add("contents", obj("twoColumnBrowseResultsRenderer", obj("tabs", arr(tab))))
        }
    }

    private fun page(variable: String, json: JsonObject) =
        "<!DOCTYPE html><html><head><title>YouTube</title></head><body>" +
            "<script nonce=\"catalog\">var $variable = $json;</script></body></html>"

    private fun thumbnails(song: Catalog.Song) = obj("thumbnails", arr(
        JsonObject().apply { addProperty("url", "https://i.ytimg.com/vi/${song.youtubeId}/hqdefault.jpg"); addProperty("width", 480); addProperty("height", 360) },
    ))

    private fun runs(text: String) = obj("runs", arr(JsonObject().apply { addProperty("text", text) }))
    private fun obj(name: String, value: JsonElement) = JsonObject().apply { add(name, value) }
    private fun arr(vararg items: JsonElement) = JsonArray().apply { items.forEach(::add) }
}
