/*
 * The playlist pages that the app's playlist import reads, besides the YouTube playlist pages that
 * CatalogHosts serves: Apple Music album and playlist pages, made from the catalog and found by
 * their link. `/{country}/album/{slug}/{albumId}` is a catalog album; `/{country}/playlist/{slug}/pl.{artistId}`
 * is that artist's essentials, every catalog song that credits the artist. The slug may be left
 * out, as on the real host. The songs are given as the page's schema.org JSON-LD, as the real
 * pages do.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

class PlaylistImportHosts(private val catalog: Catalog) {
    fun register(server: ReplacementServer) = server.host("music.apple.com", ::appleMusic)

    private fun appleMusic(call: Call) {
        val match = Regex("""^/[a-z]{2}/(album|playlist)/(?:[^/]+/)?([^/]+)$""").find(call.path)
            ?: return notFound(call)
        val id = match.groupValues[2]
        val page = if (match.groupValues[1] == "album") {
            val album = catalog.album(id) ?: return notFound(call)
            JsonObject().apply {
                addProperty("@context", "http://schema.org")
                addProperty("@type", "MusicAlbum")
                addProperty("name", album.name)
                add("byArtist", JsonArray().apply { catalog.artist(album.artistId)?.let { add(artist(it.name)) } })
                add("tracks", recordings(catalog.songs.filter { it.albumId == album.id }, withArtist = false))
            }
        } else {
            val artist = catalog.artist(id.removePrefix("pl.")) ?: return notFound(call)
            JsonObject().apply {
                addProperty("@context", "http://schema.org")
                addProperty("@type", "MusicPlaylist")
                addProperty("name", "${artist.name} Essentials")
                add("track", recordings(catalog.songsOf(artist.id), withArtist = true))
            }
        }
        call.text(
            200,
            "<!DOCTYPE html><html><head><title>${page.get("name").asString} - Apple Music</title>" +
                "<script id=\"schema:music\" type=\"application/ld+json\">$page</script></head><body></body></html>",
            "text/html; charset=utf-8",
        )
    }

    private fun recordings(songs: List<Catalog.Song>, withArtist: Boolean) = JsonArray().apply {
        songs.forEach { song ->
            add(JsonObject().apply {
                addProperty("@type", "MusicRecording")
                addProperty("name", song.title)
                addProperty("duration", "PT${song.durationSec / 60}M${song.durationSec % 60}S")
                if (withArtist) add("byArtist", JsonArray().apply { catalog.primaryNames(song).forEach { add(artist(it)) } })
            })
        }
    }

    private fun artist(name: String) = JsonObject().apply {
        addProperty("@type", "MusicGroup")
        addProperty("name", name)
    }

    private fun notFound(call: Call) =
        call.text(404, "<html><body>The page you're looking for can't be found.</body></html>", "text/html; charset=utf-8")
}
