/*
 * The Discover hosts of the replacement server, answered from the catalog in stubs/catalog.json:
 * the Audius discovery API (trending tracks, top artists, trending playlists, track streams),
 * MusicBrainz release search per country, and the iTunes podcast search and lookup. Catalog albums
 * are the podcast shows and their songs the episodes, whose audio is on a podcast host of its own.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate
import java.util.UUID

private fun JsonArray.addAll(items: List<JsonObject>) = apply { items.forEach(::add) }

private fun Call.int(name: String, default: Int, range: IntRange) =
    query[name]?.toIntOrNull()?.coerceIn(range) ?: default

/**
 * Audius: trending ranks the newest songs first (catalog order within a year); `limit` and
 * `offset` page every list; a stream is the song's tone.
 */
class AudiusHost(private val catalog: Catalog) {
    fun register(server: ReplacementServer) = server.host(HOST, ::handle)

    private fun handle(call: Call) {
        val limit = call.int("limit", 10, 1..100)
        val offset = call.int("offset", 0, 0..Int.MAX_VALUE)
        fun page(items: List<JsonObject>) = call.json(200, JsonObject().apply {
            add("data", JsonArray().addAll(items.drop(offset).take(limit)))
        }.toString())
        val stream = Regex("^/v1/tracks/([^/]+)/stream$").find(call.path)
        when {
            stream != null -> {
                val song = catalog.song(stream.groupValues[1]) ?: return call.json(404, error("Track not found"))
                sendAudio(call, wav(catalog.songs.indexOf(song), 22_050))
            }
            call.path == "/v1/tracks/trending" -> page(trending().map(::track))
            call.path == "/v1/users/top" -> page(
                catalog.artists.sortedByDescending { catalog.songsOf(it.id).size }.map(::user),
            )
            call.path == "/v1/playlists/trending" -> page(
                catalog.albums.sortedByDescending { it.year }.map(::playlist),
            )
            else -> call.json(404, error("Route not found"))
        }
    }

    private fun trending() = catalog.songs.sortedByDescending { it.year }

    private fun error(message: String) = JsonObject().apply { addProperty("error", message) }.toString()

    private fun artwork(key: String) = JsonObject().apply {
        listOf("150x150", "480x480", "1000x1000").forEach { addProperty(it, "https://$CONTENT/content/$key/$it.jpg") }
    }

    private fun user(artist: Catalog.Artist) = JsonObject().apply {
        addProperty("id", artist.id)
        addProperty("name", artist.name)
        addProperty("handle", Catalog.slug(artist.name).replace("-", ""))
        add("profile_picture", artwork(artist.id))
        addProperty("follower_count", catalog.songsOf(artist.id).size)
        addProperty("bio", "${artist.language.replaceFirstChar { it.uppercase() }} artist")
    }

    private fun track(song: Catalog.Song) = JsonObject().apply {
        addProperty("id", song.id)
        addProperty("title", song.title)
        add("user", catalog.artist(song.artistIds.first())?.let(::user) ?: JsonObject())
        add("artwork", artwork(song.albumId))
        addProperty("duration", song.durationSec)
        addProperty("genre", song.language.replaceFirstChar { it.uppercase() })
    }

    private fun playlist(album: Catalog.Album) = JsonObject().apply {
        addProperty("id", album.playlistId)
        addProperty("playlist_name", album.name)
        add("user", catalog.artist(album.artistId)?.let(::user) ?: JsonObject())
        add("artwork", artwork(album.id))
        addProperty("track_count", catalog.songs.count { it.albumId == album.id })
        addProperty("description", "${album.name} (${album.year})")
    }

    private companion object {
        const val HOST = "discoveryprovider.audius.co"
        const val CONTENT = "creatornode.audius.co"
    }
}

/**
 * MusicBrainz `/ws/2/release/?query=country:XX AND date:[from TO to] ...`: every catalog song is a
 * single, released in India when its language is Indian and in every other country when it is
 * English. The catalog keeps years only, so the singles of a country are dated inside the asked
 * window: the first on its last day, each next one five days earlier, until the window ends.
 */
class MusicBrainzHost(private val catalog: Catalog) {
    fun register(server: ReplacementServer) = server.host("musicbrainz.org", ::handle)

    private fun handle(call: Call) {
        if (call.path.trimEnd('/') != "/ws/2/release") return call.json(404, """{"error":"Not Found"}""")
        val query = call.query["query"].orEmpty()
        val country = Regex("""country:(\w+)""", RegexOption.IGNORE_CASE).find(query)?.groupValues?.get(1)?.uppercase()
        val window = Regex("""date:\[(\S+) TO (\S+)]""").find(query)
        val to = window?.let { runCatching { LocalDate.parse(it.groupValues[2]) }.getOrNull() } ?: LocalDate.now()
        val from = window?.let { runCatching { LocalDate.parse(it.groupValues[1]) }.getOrNull() } ?: LocalDate.MIN
        val songs = catalog.songs.filter { country == null || (countryOf(it) == "IN") == (country == "IN") }
        val dated = songs.mapIndexed { k, song -> song to to.minusDays(5L * k) }.filter { !it.second.isBefore(from) }
        val limit = call.int("limit", 25, 1..100)
        val offset = call.int("offset", 0, 0..Int.MAX_VALUE)
        call.json(200, JsonObject().apply {
            addProperty("count", dated.size)
            addProperty("offset", offset)
            add("releases", JsonArray().addAll(dated.drop(offset).take(limit).map { (song, date) -> release(song, date, country) }))
        }.toString())
    }

    /** "IN" for the Indian languages, "XW" (worldwide) for English. */
    private fun countryOf(song: Catalog.Song) = if (song.language == "english") "XW" else "IN"

    private fun release(song: Catalog.Song, date: LocalDate, country: String?) = JsonObject().apply {
        addProperty("id", UUID.nameUUIDFromBytes("release:${song.id}".toByteArray()).toString())
        addProperty("score", 100)
        addProperty("title", song.title)
        addProperty("status", "Official")
        addProperty("date", date.toString())
        addProperty("country", country ?: countryOf(song))
        add("artist-credit", JsonArray().apply {
            val names = catalog.primaryNames(song)
            names.forEachIndexed { i, name ->
                add(JsonObject().apply {
                    addProperty("name", name)
                    addProperty("joinphrase", if (i < names.lastIndex) " & " else "")
                    add("artist", JsonObject().apply {
                        addProperty("id", UUID.nameUUIDFromBytes("artist:${song.artistIds[i]}".toByteArray()).toString())
                        addProperty("name", name)
                    })
                })
            }
        })
        add("release-group", JsonObject().apply {
            addProperty("id", UUID.nameUUIDFromBytes("group:${song.id}".toByteArray()).toString())
            addProperty("primary-type", "Single")
        })
        addProperty("track-count", 1)
    }
}

/**
 * iTunes `/search?term=&media=podcast` ranks the shows (catalog albums) by how many term words begin
 * a word of their name, host, language or "music podcast"; `/lookup?id=&entity=podcastEpisode`
 * answers the show and then its episodes (the album's songs), whose audio is on [AUDIO].
 */
class PodcastHost(private val catalog: Catalog) {
    fun register(server: ReplacementServer) {
        server.host("itunes.apple.com", ::handle)
        server.host(AUDIO, ::audio)
    }

    private fun handle(call: Call) {
        val limit = call.int("limit", 50, 1..200)
        when (call.path) {
            "/search" -> {
                val words = Catalog.words(call.query["term"].orEmpty())
                val shows = catalog.albums.map { album ->
                    val text = Catalog.words("${album.name} ${host(album)} ${language(album)} music podcast")
                    album to words.count { w -> text.any { it.startsWith(w) } }
                }.filter { it.second > 0 }.sortedByDescending { it.second }.map { show(it.first) }
                call.json(200, results(shows.take(limit)))
            }
            "/lookup" -> {
                val album = catalog.albums.firstOrNull { showId(it) == call.query["id"] }
                    ?: return call.json(200, results(emptyList()))
                val episodes = catalog.songs.filter { it.albumId == album.id }.take(limit).map { episode(album, it) }
                call.json(200, results(listOf(show(album)) + episodes))
            }
            else -> call.json(404, """{"errorMessage":"Invalid request"}""")
        }
    }

    /** `/episodes/{songId}.wav`: the song's tone. */
    private fun audio(call: Call) {
        val id = Regex("""^/episodes/([A-Za-z0-9]+)\.wav$""").find(call.path)?.groupValues?.get(1)
        val song = id?.let(catalog::song) ?: return call.text(404, "no such episode")
        sendAudio(call, wav(catalog.songs.indexOf(song), 16_000))
    }

    private fun results(items: List<JsonObject>) = JsonObject().apply {
        addProperty("resultCount", items.size)
        add("results", JsonArray().addAll(items))
    }.toString()

    private fun showId(album: Catalog.Album) = album.id.filter(Char::isDigit)
    private fun host(album: Catalog.Album) = catalog.artist(album.artistId)?.name.orEmpty()
    private fun language(album: Catalog.Album) = catalog.artist(album.artistId)?.language.orEmpty()
    private fun artwork(album: Catalog.Album, size: Int) = "https://is1-ssl.mzstatic.com/image/thumb/${album.id}/${size}x${size}bb.jpg"

    private fun show(album: Catalog.Album) = JsonObject().apply {
        addProperty("wrapperType", "track")
        addProperty("kind", "podcast")
        // iTunes sends collectionId and trackId as JSON numbers; here they are strings of the
        // album id's digits.
        addProperty("collectionId", showId(album))
        addProperty("trackId", showId(album))
        addProperty("collectionName", album.name)
        addProperty("trackName", album.name)
        addProperty("artistName", host(album))
        addProperty("artworkUrl100", artwork(album, 100))
        addProperty("artworkUrl600", artwork(album, 600))
        addProperty("primaryGenreName", "Music")
        addProperty("trackCount", catalog.songs.count { it.albumId == album.id })
        addProperty("releaseDate", "${album.year}-01-01T00:00:00Z")
    }

    private fun episode(album: Catalog.Album, song: Catalog.Song) = JsonObject().apply {
        addProperty("wrapperType", "podcastEpisode")
        addProperty("kind", "podcast-episode")
        addProperty("collectionId", showId(album))
        // An episode's trackId is the catalog song id, sent as a string that may hold letters,
        // unlike the numeric trackId of iTunes.
        addProperty("trackId", song.id)
        addProperty("trackName", song.title)
        addProperty("collectionName", album.name)
        addProperty("episodeUrl", "https://$AUDIO/episodes/${song.id}.wav")
        addProperty("artworkUrl160", artwork(album, 160))
        addProperty("artworkUrl600", artwork(album, 600))
        addProperty("trackTimeMillis", song.durationSec * 1000L)
        addProperty("releaseDate", "${song.year}-01-01T00:00:00Z")
        addProperty("description", "${song.title} by ${catalog.allNames(song).joinToString(" & ")}, from ${album.name}.")
    }

    private companion object {
        const val AUDIO = "podcast-audio.example"
    }
}
