/*
 * Imports a playlist from a YouTube link, an Apple Music link or a pasted song list into a new
 * local playlist. parseImportInput turns the text into a PlaylistImportInput, and
 * readImportedTracks reads (title, artist) pairs or search queries from it and looks them up in
 * the catalog one chunk at a time. The dialog owns the shared state: isImporting locks its inputs
 * while a run is active, and importStatus is handed to readImportedTracks, which writes progress
 * lines into it for the dialog to show. A run creates the playlist only after at least one song
 * has been matched.
 */
package com.fentafen.presentation.playlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.data.remote.NewPipeYouTubeResolver
import com.fentafen.data.repository.LocalLibraryManager
import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.MusicRepository
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterSurface
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** The sources a playlist can be imported from; the last takes a pasted list of songs. */
val IMPORT_PLATFORMS = listOf(
    ImportPlatform("youtube", "YouTube", "▶️", "https://www.youtube.com/playlist?list=..."),
    ImportPlatform("apple_music", "Apple Music", "🍎", "https://music.apple.com/us/playlist/..."),
    ImportPlatform("songs", "Song list", "📝", "One song per line, e.g. Title - Artist"),
)

/**
 * Group 1 is the list id after ?list= or &list= anywhere in a youtube.com or youtu.be path, so a
 * watch link inside a playlist works too: "youtube.com/watch?v=abc&list=PL12" gives "PL12".
 */
private val YOUTUBE_PLAYLIST_LINK = Regex("""(?:youtube\.com|youtu\.be)/\S*[?&]list=([A-Za-z0-9_-]+)""")
/**
 * Group 1 is album or playlist and group 2 the id after a two-letter storefront and an optional
 * slug: "music.apple.com/us/album/some-name/12345" gives album and 12345, and
 * "music.apple.com/us/playlist/pl.abc" gives playlist and pl.abc.
 */
private val APPLE_MUSIC_LINK = Regex("""music\.apple\.com/[a-z]{2}/(album|playlist)/(?:[^/?#\s]+/)?([A-Za-z0-9._-]+)""")
/**
 * Captures the body of each script tag typed application/ld+json, quoted or not; DOT_MATCHES_ALL
 * lets a body span lines, and the lazy match stops at the first closing tag so each block is
 * captured on its own.
 */
private val LD_JSON = Regex("""<script[^>]*type=["']?application/ld\+json["']?[^>]*>(.*?)</script>""", RegexOption.DOT_MATCHES_ALL)

/** Songs matched at once; each chunk's searches run together. */
private const val MATCH_CHUNK = 6

/** What [text] names for [platform], or null when it isn't a link (or list) of that platform. */
fun parseImportInput(platform: ImportPlatform, text: String): PlaylistImportInput? = when (platform.id) {
    "youtube" -> YOUTUBE_PLAYLIST_LINK.find(text)?.let { PlaylistImportInput.Video(it.groupValues[1]) }
    "apple_music" -> APPLE_MUSIC_LINK.find(text)?.let { PlaylistImportInput.Music(it.groupValues[2], it.groupValues[1] == "album") }
    else -> text.lines().map { it.trim() }.filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }?.let { PlaylistImportInput.SongList(it) }
}

/**
 * The name and the (title, artist) pairs of an album or playlist page, from its schema.org
 * JSON-LD; a song without its own artist takes the album's.
 */
fun readMusicPage(html: String): Pair<String, List<Pair<String, String>>> {
    // Takes the first JSON-LD block that parses to an object typed MusicPlaylist or MusicAlbum;
    // blocks that fail to parse, top-level arrays and other types are skipped, and with no match
    // the result is an empty name and no songs.
    val page = LD_JSON.findAll(html)
        .mapNotNull { runCatching { JsonParser.parseString(it.groupValues[1].trim()) }.getOrNull()?.takeIf(JsonElement::isJsonObject) }
        .map { it.asJsonObject }
        .firstOrNull { it.string("@type") == "MusicPlaylist" || it.string("@type") == "MusicAlbum" }
        ?: return "" to emptyList()
    // The page's artists, joined; these are used for any song whose own byArtist gives a blank
    // name.
    val pageArtist = artistNames(page.get("byArtist"))
    // Songs come from "track", or from "tracks" when "track" is absent; a value that isn't an
    // array gives no songs, and entries that aren't objects or lack a string name are dropped.
    val songs = (page.get("track") ?: page.get("tracks"))?.takeIf { it.isJsonArray }?.asJsonArray.orEmpty()
        .filter { it.isJsonObject }
        .mapNotNull { song ->
            val track = song.asJsonObject
            track.string("name")?.let { it to artistNames(track.get("byArtist")).ifBlank { pageArtist } }
        }
    // A page without a string name gives an empty name, which the dialog replaces with a fallback.
    return page.string("name").orEmpty() to songs
}

/**
 * Null when the member is missing or isn't a primitive; a number comes back as its text.
 */
private fun JsonObject.string(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

/**
 * An array gives the names of its objects joined by ", ", e.g. [{"name":"A"},{"name":"B"}] gives
 * "A, B"; a single object gives its name; null or anything else gives an empty string.
 */
private fun artistNames(element: JsonElement?): String = when {
    element == null -> ""
    element.isJsonArray -> element.asJsonArray.filter { it.isJsonObject }.mapNotNull { it.asJsonObject.string("name") }.joinToString(", ")
    element.isJsonObject -> element.asJsonObject.string("name").orEmpty()
    else -> ""
}

private fun JsonArray?.orEmpty(): List<JsonElement> = this?.toList().orEmpty()

/**
 * Dialog that imports a playlist into a new one: pick the platform, paste its link (or a song
 * list), optionally name it. The songs are read from the platform, matched in the catalog chunk by
 * chunk, and the matches saved as a new playlist, which [onPlaylistImported] then opens.
 */
@Composable
fun PlaylistImportDialog(
    musicRepository: MusicRepository,
    localLibrary: LocalLibraryManager,
    okHttpClient: OkHttpClient,
    onDismiss: () -> Unit,
    onPlaylistImported: (Long, String) -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val selectedPlatform = remember { mutableStateOf(IMPORT_PLATFORMS.first()) }
    val isImporting = remember { mutableStateOf(false) }
    val importStatus = remember { mutableStateOf("") }
    val source = remember { mutableStateOf("") }
    val customName = remember { mutableStateOf("") }

    // The run is launched in the composition's scope, so it is cancelled if the dialog leaves the
    // composition.
    val startImport: () -> Unit = {
        scope.launch {
            isImporting.value = true
            try {
                // Text that doesn't fit the chosen platform fails here, with a message naming the
                // platform, and reaches the same failure handler as network errors.
                val input = parseImportInput(selectedPlatform.value, source.value)
                    ?: throw IllegalArgumentException("That isn't a ${selectedPlatform.value.name} link")
                val (sourceName, resolvedTracks) = readImportedTracks(input, musicRepository, okHttpClient, importStatus)
                // Several entries can match the same catalog song; only the first of each id is
                // kept, in order.
                val tracks = resolvedTracks.distinctBy { it.id }
                if (tracks.isEmpty()) throw IOException("none of its songs was found")
                // The name is the typed name, then the source's name, then "Imported Playlist"; a
                // song list has no source name, so it gets the typed name or the default.
                val finalName = customName.value.trim().ifBlank { sourceName.trim().ifBlank { "Imported Playlist" } }
                // The playlist is created and filled only after matching has succeeded;
                // isImporting is reset by the success or failure handler, not here.
                val newPlaylistId = localLibrary.createPlaylist(finalName)
                localLibrary.addTracksToPlaylist(newPlaylistId, tracks)
                onPlaylistImportSucceeded(context, tracks, finalName, onPlaylistImported, newPlaylistId, onDismiss, isImporting)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onPlaylistImportFailed(e, context, isImporting, importStatus)
            }
        }
    }

    // Back or an outside tap is ignored while importing, as is Cancel, so the dialog stays open
    // until the run ends.
    AlertDialog(
        onDismissRequest = { if (!isImporting.value) onDismiss() },
        containerColor = HunterSurface,
        title = { Text("Import playlist", color = HunterTextPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(
                        count = IMPORT_PLATFORMS.size,
                        key = ItemKey({ (it as ImportPlatform).id }, IMPORT_PLATFORMS),
                        contentType = ItemContentType(NullContentType, IMPORT_PLATFORMS),
                    ) { index ->
                        PlatformItem(IMPORT_PLATFORMS, index, selectedPlatform, isImporting)
                    }
                }
                // A song list gets a multi-line field of at least four lines, while links stay on
                // one line.
                val isSongList = selectedPlatform.value.id == "songs"
                OutlinedTextField(
                    value = source.value,
                    onValueChange = { source.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isImporting.value,
                    placeholder = { Text(selectedPlatform.value.placeholder, color = HunterTextSecondary, fontSize = 12.sp) },
                    singleLine = !isSongList,
                    minLines = if (isSongList) 4 else 1,
                    trailingIcon = {
                        if (source.value.isEmpty()) {
                            // Paste appears only while the field is empty and does nothing when
                            // the clipboard holds no text; otherwise a clear button takes its
                            // place.
                            IconButton(
                                onClick = { clipboard.getText()?.text?.let { source.value = it } },
                                content = ComposableSingletonsPlaylistImportDialogKt.pasteIcon,
                            )
                        } else {
                            IconButton(
                                onClick = { source.value = "" },
                                content = ComposableSingletonsPlaylistImportDialogKt.closeIcon,
                            )
                        }
                    },
                )
                OutlinedTextField(
                    value = customName.value,
                    onValueChange = { customName.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isImporting.value,
                    placeholder = ComposableSingletonsPlaylistImportDialogKt.customNamePlaceholder,
                    singleLine = true,
                )
                if (isImporting.value) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = HunterAccent)
                }
                // The status line stays visible whenever it is non-empty, also after a run has
                // ended.
                if (importStatus.value.isNotEmpty()) {
                    Spacer(Modifier.height(2.dp))
                    Text(importStatus.value, color = HunterTextSecondary, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = startImport, enabled = !isImporting.value && source.value.isNotBlank()) {
                Text("Import", color = HunterAccent, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isImporting.value,
                content = ComposableSingletonsPlaylistImportDialogKt.cancelLabel,
            )
        },
    )
}

/**
 * The name and the catalog matches of the songs that [input] names: a YouTube playlist read
 * through NewPipe, an Apple Music page, or a list of searches. [importStatus] follows the progress.
 */
internal suspend fun readImportedTracks(
    input: PlaylistImportInput,
    musicRepository: MusicRepository,
    okHttpClient: OkHttpClient,
    importStatus: MutableState<String>,
): Pair<String, List<Track>> {
    importStatus.value = "Reading the playlist..."
    return when (input) {
        is PlaylistImportInput.Video -> {
            // The playlist is read through a canonical link built from the id alone; a null result
            // becomes an IOException for the dialog's failure path.
            val playlist = NewPipeYouTubeResolver.extractPlaylist(
                "https://www.youtube.com/playlist?list=${input.playlistId}",
                okHttpClient,
            ) ?: throw IOException("The playlist could not be read")
            playlist.title to matchAll(playlist.items.map { it.title to it.artist }, musicRepository, importStatus)
        }
        is PlaylistImportInput.Music -> {
            val kind = if (input.isAlbum) "album" else "playlist"
            // The request always uses the us storefront, whatever storefront the link named: album
            // 12345 is fetched from the us album path with that id.
            val request = Request.Builder().url("https://music.apple.com/us/$kind/${input.collectionId}").build()
            // Only the fetch runs on Dispatchers.IO; the page is then parsed on the caller's
            // dispatcher.
            val (title, songs) = readMusicPage(withContext(Dispatchers.IO) { fetchPlaylistHtml(okHttpClient, request) })
            title to matchAll(songs, musicRepository, importStatus)
        }
        is PlaylistImportInput.SongList -> {
            // A song list has no name of its own, so the returned title is empty.
            val found = ArrayList<Track>()
            // Queries are searched six at a time, e.g. 14 queries in chunks of 6, 6 and 2; the
            // status shows tracks found so far against the number of queries, so it reads 5/14 if
            // the first chunk yields five tracks.
            input.queries.chunked(MATCH_CHUNK).forEach { chunk ->
                importStatus.value = "Finding songs... ${found.size}/${input.queries.size}"
                // coroutineScope returns only when every child coroutine the chunk's search
                // started has finished, so chunks never overlap.
                found += coroutineScope { searchChunk(chunk, musicRepository) }
            }
            "" to found
        }
    }
}

/** Matches the (title, artist) pairs in the catalog, [MATCH_CHUNK] at a time, reporting progress. */
private suspend fun matchAll(
    songs: List<Pair<String, String>>,
    musicRepository: MusicRepository,
    importStatus: MutableState<String>,
): List<Track> {
    val matched = ArrayList<Track>()
    // The status counts the songs before the current chunk: 14 songs show 0/14, 6/14 and 12/14,
    // and never 14/14.
    songs.chunked(MATCH_CHUNK).forEachIndexed { index, chunk ->
        importStatus.value = "Matching songs... ${index * MATCH_CHUNK}/${songs.size}"
        // As in the song-list branch, each chunk finishes before the next one starts, and results
        // are appended in chunk order.
        matched += coroutineScope { matchChunk(chunk, musicRepository) }
    }
    return matched
}
