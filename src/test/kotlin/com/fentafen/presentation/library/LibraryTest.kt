/*
 * Exercises the artist page, the Library tab, playlists and their import, the history and the song
 * options. It runs against the app's shared dependencies and one replacement server for the class.
 * Plain actions and helpers are called directly, and their results are read back from the
 * LocalLibraryManager flows or the repository. Composed screens are driven through their merged
 * semantics tree by tap. render composes a screen, advances the main looper and real time, then
 * writes a PNG under target/. Tests poll with waitFor until library writes show up.
 */
package com.fentafen.presentation.library

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.fentafen.FentaFenApplication
import com.fentafen.data.download.DownloadQueue
import com.fentafen.domain.model.Track
import com.fentafen.presentation.artist.ArtistComboToggle
import com.fentafen.presentation.artist.ArtistPortalView
import com.fentafen.presentation.artist.buildArtistCombos
import com.fentafen.presentation.common.SongActionBottomSheet
import com.fentafen.presentation.history.HistoryScreen
import com.fentafen.presentation.playlist.AddToPlaylistSheet
import com.fentafen.presentation.playlist.IMPORT_PLATFORMS
import com.fentafen.presentation.playlist.PlaylistDetailScreen
import com.fentafen.presentation.playlist.PlaylistImportDialog
import com.fentafen.presentation.playlist.PlaylistImportInput
import com.fentafen.presentation.playlist.createPlaylistAndAddTrack
import com.fentafen.presentation.playlist.deletePlaylistAction
import com.fentafen.presentation.playlist.parseImportInput
import com.fentafen.presentation.playlist.readImportedTracks
import com.fentafen.presentation.playlist.removeFromPlaylist
import com.fentafen.presentation.playlist.renamePlaylistAction
import com.fentafen.presentation.playlist.share
import com.fentafen.waitFor
import java.io.File
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.ReplacementServerRule

/** Jobs A1-A6: the artist page, the Library tab, playlists and their import, the history and the song options. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class LibraryTest {
    /**
     * Getters, so each use reads the application's current dependency graph.
     */
    private val deps get() = FentaFenApplication.dependencies
    private val repo get() = deps.musicRepository
    private val library get() = deps.localLibraryManager

    /**
     * Searches by title and keeps the first result with exactly that title; the test fails if none
     * matches.
     */
    private fun song(title: String) = runBlocking { repo.searchTracks(title).first { it.title == title } }

    private fun compose(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent(content = content) }

    /** Taps the element that shows all of [texts], once the composition shows it. */
    private fun ComponentActivity.tap(vararg texts: String) {
        // The content view's first child is the Compose host view; its own first child is cast to
        // ViewRootForTest to reach the semantics owner.
        val root = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
        var node: SemanticsNode? = null
        waitFor {
            // No frame is drawn here, so the composition is laid out before its nodes are read.
            root.measureAndLayoutForTest()
            // Merged nodes are searched, so the texts of a row's children count for the row. The
            // node must have a click action, and its Text list must contain every given string, in
            // any order.
            node = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).firstOrNull {
                it.config.getOrNull(SemanticsActions.OnClick) != null &&
                    it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text }.containsAll(texts.toList())
            }
            node != null
        }
        // The click action is invoked directly instead of sending touch events; the !! fails the
        // test if no node was found.
        node!!.config[SemanticsActions.OnClick].action!!()
    }

    /**
     * Composes [content] for a few seconds of real and looper time, then saves target/[name].png:
     * the activity's window, or the topmost window (a sheet's) with [topWindow].
     */
    private fun render(name: String, topWindow: Boolean = false, content: @Composable () -> Unit): Bitmap {
        val activity = compose(content)
        // Runs 60 rounds, each of 50 ms of main-looper time plus a 50 ms sleep, which comes to
        // about 3 s of each. The sleep lets work on other threads progress while the looper
        // advances.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        val view = if (topWindow) {
            // WindowManagerGlobal keeps the views of every added window in its private mViews
            // list. The last entry is the most recently added window, which for a sheet or dialog
            // is that window rather than the activity's.
            val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
            val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
            views.last() as android.view.View
        } else {
            activity.window.decorView
        }
        // createBitmap rejects a zero width or height, so a view that was never laid out fails
        // here.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        // PNG is lossless, so the quality value 100 has no effect.
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bitmap
    }

    @OptIn(ExperimentalSharedTransitionApi::class)
    @Composable
    private fun artistPage(client: OkHttpClient, onPlay: (List<Track>, Int) -> Unit) {
        // ArtistPortalView needs a shared-transition scope and an animated-visibility scope, so
        // the page is wrapped in both and kept visible.
        SharedTransitionLayout {
            AnimatedVisibility(visible = true) {
                ArtistPortalView(
                    artistName = "Aarav Malhotra",
                    musicRepository = repo,
                    okHttpClient = client,
                    onTrackListClick = onPlay,
                    onBack = {},
                    sharedTransitionScope = this@SharedTransitionLayout,
                    animatedVisibilityScope = this@AnimatedVisibility,
                )
            }
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h2000dp")
    fun theArtistPageCombinesCreditsAndPlaysWhatItShows() {
        val duet = Track("1", "Duet", "Aarav Malhotra & Meera Kapoor")
        val solo = Track("2", "Solo", "Aarav Malhotra")
        // Worked example: artist 0 is credited on Duet and Solo (2), artist 1 only on Duet (1),
        // and the pair 0-1 also only on Duet (1). The keys come in the order 0, 1, 0-1.
        val combos = buildArtistCombos(listOf("Aarav Malhotra", "Meera Kapoor"), listOf(duet, solo))
        assertEquals(listOf("0", "1", "0-1"), combos.map { it.key })
        assertEquals(listOf(2, 1, 1), combos.map { it.trackCount })
        val selected = mutableStateOf<String?>(null)
        ArtistComboToggle(combos[2], selected)()
        assertEquals("0-1", selected.value)
        // Toggling the selected combo again clears the selection.
        ArtistComboToggle(combos[2], selected)()
        assertNull(selected.value)

        // The catalog service's top songs: a row plays the page's list from that row.
        var played: Pair<List<Track>, Int>? = null
        compose { artistPage(deps.okHttpClient) { list, index -> played = list to index } }.tap("Bheegi Sadak")
        // The played index points at the tapped row within the list handed over.
        assertEquals("Bheegi Sadak", played!!.first[played!!.second].title)
        assertTrue(played!!.first.any { it.title == "Baarish Ki Chitthi" })

        // Without the catalog service the page searches; its albums (two songs or more) play from the first song.
        played = null
        // Every request through this client throws, so the catalog service looks unreachable.
        val offline = deps.okHttpClient.newBuilder().addInterceptor { throw IOException("catalog unreachable") }.build()
        // The album card is found because it shows both its title and its song count.
        compose { artistPage(offline) { list, index -> played = list to index } }.tap("Monsoon Letters", "4 songs")
        // Index 0 and a list of four songs from one album: the album plays from its first song.
        assertEquals(0, played!!.second)
        assertEquals(listOf("Monsoon Letters"), played!!.first.map { it.album }.distinct())
        assertEquals(4, played!!.first.size)
    }

    @Test
    fun theLibraryListsLikedDownloadsPlaylistsAndRecentlyPlayed() {
        val model = LibraryViewModel(repo)
        val liked = song("Neon Hearts")
        runBlocking { repo.setLiked(liked, true) }
        waitFor { model.state.value.likedTracks.any { it.id == liked.id } }

        // Durations 3 and 5; the titles differ in case, and the artists are Zed and Yan.
        val songs = listOf(Track("b", "Beta", "Zed", durationMs = 3), Track("a", "alpha", "Yan", durationMs = 5))
        // alpha before Beta means the title sort is not plain code-point order, which would put
        // 'B' before 'a'.
        assertEquals(listOf("alpha", "Beta"), sortTracks(songs, LibrarySortOrder.TITLE).map { it.title })
        // Yan sorts before Zed, so alpha comes first again.
        assertEquals(listOf("alpha", "Beta"), sortTracks(songs, LibrarySortOrder.ARTIST).map { it.title })
        // DURATION sorts shortest first: 3 before 5.
        assertEquals(listOf("Beta", "alpha"), sortTracks(songs, LibrarySortOrder.DURATION).map { it.title })
        // RECENT keeps the given order.
        assertEquals(songs, sortTracks(songs, LibrarySortOrder.RECENT))

        var opened: Pair<Long, String>? = null
        // The action creates the playlist and reports its new id and name through the callback.
        runBlocking { CreatePlaylistAction(library, "Gym", { id, name -> opened = id to name })() }
        assertEquals("Gym", opened!!.second)
        assertTrue(runBlocking { library.playlists.first() }.any { it.id == opened!!.first })

        // A song listed twice plays from the row that was tapped.
        var played: Pair<List<Track>, Int>? = null
        // liked sits at positions 0 and 2. What plays is the index passed in, not the first
        // position of that track.
        PlayRecentTrackAction(listOf(liked, songs[0], liked), 2, { list, index -> played = list to index })()
        assertEquals(2, played!!.second)
        // Only a non-negative size is required.
        assertTrue(DownloadSizeCalculator(RuntimeEnvironment.getApplication()).calculate() >= 0L)
        model.unlike(liked)
        waitFor { model.state.value.likedTracks.none { it.id == liked.id } }
    }

    @Test
    fun aPlaylistIsRenamedFilledDownloadedTrimmedAndDeleted() {
        val context = RuntimeEnvironment.getApplication()
        // The actions below launch into this Main scope, so their effects are awaited with
        // waitFor.
        val scope = CoroutineScope(Dispatchers.Main)
        val id = runBlocking { library.createPlaylist("Evening") }
        val first = song("High Score")
        val second = song("Midnight Arcade")
        runBlocking {
            library.addTrackToPlaylist(id, first)
            library.addTrackToPlaylist(id, second)
            // The new name is read from the state passed in.
            renamePlaylistAction(library, id, mutableStateOf("Night drive"))
        }
        assertEquals("Night drive", runBlocking { library.playlists.first() }.single { it.id == id }.name)

        // The menu's third entry downloads a song that isn't offline yet.
        val menu = mutableStateOf(true)
        share(first, scope, context, deps, menu)
        // The menu is closed before the download finishes.
        assertFalse(menu.value)
        // Waits until the shared download queue marks this track DONE; after that it shows among
        // the offline tracks.
        waitFor { deps.downloadQueue.entries.value[first.id]?.phase == DownloadQueue.Phase.DONE }
        assertTrue(runBlocking { repo.getOfflineTracks().first() }.any { it.id == first.id })

        menu.value = true
        removeFromPlaylist(scope, library, id, second, context, menu)
        // Only the first song stays in the playlist.
        waitFor { runBlocking { library.playlistTracks(id).first() }.map { it.id } == listOf(first.id) }

        var back = false
        runBlocking { deletePlaylistAction(library, id) { back = true } }
        // The back callback runs within the action.
        assertTrue(back)
        assertTrue(runBlocking { library.playlists.first() }.none { it.id == id })
    }

    @Test
    fun songsGoToPlaylistsAndLinksImportIntoNewOnes() {
        val track = song("Jugnu")
        // Creates Fireflies and adds the track as its only entry.
        runBlocking { createPlaylistAndAddTrack(library, "Fireflies", track) }
        val created = runBlocking { library.playlists.first() }.first { it.name == "Fireflies" }
        assertEquals(listOf(track.id), runBlocking { library.playlistTracks(created.id).first() }.map { it.id })

        val status = mutableStateOf("")
        // Destructuring takes the first three import platforms, in order: video, music service and
        // a pasted song list.
        val (youtube, apple, songs) = IMPORT_PLATFORMS
        // The playlist id comes from the list query parameter; the extra si parameter is ignored.
        val video = parseImportInput(youtube, "https://www.youtube.com/playlist?list=OLAK5uy_chandniRaatein21&si=shared")
        assertEquals(PlaylistImportInput.Video("OLAK5uy_chandniRaatein21"), video)
        val (videoName, videoTracks) = runBlocking { readImportedTracks(video!!, repo, deps.okHttpClient, status) }
        assertEquals("Chandni Raatein", videoName)
        assertTrue(videoTracks.isNotEmpty() && videoTracks.all { it.artist.contains("Meera Kapoor") })

        // An album link yields the id from the last path segment, flagged as an album.
        val album = parseImportInput(apple, "https://music.apple.com/in/album/kadal-kaatru/al20006")
        assertEquals(PlaylistImportInput.Music("al20006", isAlbum = true), album)
        val (albumName, albumTracks) = runBlocking { readImportedTracks(album!!, repo, deps.okHttpClient, status) }
        assertEquals("Kadal Kaatru", albumName)
        assertTrue(albumTracks.any { it.title == "Mazhai Paadal" })

        // A playlist link on the same platform reads as a playlist id.
        val essentials = parseImportInput(apple, "https://music.apple.com/us/playlist/pl.ar10005")!!
        val (essentialsName, essentialsTracks) = runBlocking { readImportedTracks(essentials, repo, deps.okHttpClient, status) }
        assertEquals("Gurnoor Sandhu Essentials", essentialsName)
        assertTrue(essentialsTracks.any { it.title == "Bhangra Beat" })

        // Blank lines are dropped, and each line is trimmed of surrounding spaces.
        val list = parseImportInput(songs, "Kaagaz Ki Kashti\n\n  Pind Diyan Galiyan - Gurnoor Sandhu ")
        assertEquals(PlaylistImportInput.SongList(listOf("Kaagaz Ki Kashti", "Pind Diyan Galiyan - Gurnoor Sandhu")), list)
        val (_, listTracks) = runBlocking { readImportedTracks(list!!, repo, deps.okHttpClient, status) }
        // A line with a trailing artist part still resolves to the song whose title comes before
        // the dash.
        assertEquals(listOf("Kaagaz Ki Kashti", "Pind Diyan Galiyan"), listTracks.map { it.title })

        // A link from another platform yields null for this platform.
        assertNull(parseImportInput(apple, "https://www.youtube.com/playlist?list=OLAK5uy_chandniRaatein21"))
    }

    @Test
    fun theHistoryListsPlaysAndClears() {
        val a = song("Saath Chalein")
        val b = song("Bheegi Sadak")
        library.recordHistory(a)
        // The pause keeps the two records at distinct times, so the newest-first order checked
        // below is stable.
        Thread.sleep(5)
        library.recordHistory(b)
        waitFor { runBlocking { library.fullHistory.first() }.map { it.track.id }.take(2) == listOf(b.id, a.id) }
        library.clearHistory()
        waitFor { runBlocking { library.fullHistory.first() }.isEmpty() }
    }

    /**
     * Every screen of A1-A6 composed with data in place, saved as target/<screen>.png. One test
     * composes them all: here, screens composed by a later test of the same run showed no data.
     */
    @Test
    fun theScreensComposeWithTheirData() {
        val first = song("Dil Di Gal")
        val second = song("Pind Diyan Galiyan")
        val id = runBlocking { library.createPlaylist("Punjab") }
        runBlocking {
            library.addTrackToPlaylist(id, first)
            library.addTrackToPlaylist(id, second)
            repo.setLiked(first, true)
        }
        library.recordHistory(first)
        library.recordHistory(second)
        // At least two history rows must be stored before the history screen is rendered.
        waitFor { runBlocking { library.fullHistory.first() }.size >= 2 }
        render("artist-page") { artistPage(deps.okHttpClient) { _, _ -> } }
        render("library") {
            LibraryScreen(
                viewModel = LibraryViewModel(repo),
                deps = deps,
                onTrackListClick = { _, _ -> },
                onOpenPlaylist = { _, _ -> },
                onOpenHistory = {},
                onOpenSettings = {},
                onPlayNext = {},
                onAddToQueue = {},
                onAddToPlaylist = {},
                onArtistClick = {},
                onDownloadTrack = {},
            )
        }
        // The import row ends in a chevron: the 18dp before its 14dp end padding are drawn on.
        val importRow = render("import-row") {
            // Renders only the import card's content in a full-size black column, so any non-black
            // pixel was drawn by the card.
            Column(Modifier.fillMaxSize().background(Color.Black), content = ComposableSingletons_LibraryScreenKt.importPlaylistCardContent)
        }
        val dp = RuntimeEnvironment.getApplication().resources.displayMetrics.density
        // Worked example: at density 2.0 and width 822 px, the strip runs from x = 758 to 793, the
        // 18dp just before the end padding. One non-black pixel in any row of that strip passes.
        assertTrue(((importRow.width - 32 * dp).toInt() until (importRow.width - 14 * dp).toInt()).any { x ->
            (0 until importRow.height).any { y -> importRow.getPixel(x, y) != android.graphics.Color.BLACK }
        })
        render("playlist-detail") { PlaylistDetailScreen(id, "Punjab", deps, onBack = {}, onTrackListClick = { _, _ -> }, onAddSongs = {}) }
        render("history") { HistoryScreen(library, onBack = {}, onTrackListClick = { _, _ -> }) }
        // Sheets and dialogs open their own window, so topWindow captures that window.
        render("song-options", topWindow = true) { SongActionBottomSheet(track = first, onDismiss = {}) }
        render("add-to-playlist", topWindow = true) {
            AddToPlaylistSheet(first, library, CoroutineScope(Dispatchers.Main), onDismiss = {})
        }
        render("playlist-import", topWindow = true) {
            PlaylistImportDialog(repo, library, deps.okHttpClient, onDismiss = {}, onPlaylistImported = { _, _ -> })
        }
    }

    /**
     * One replacement server for the whole class.
     */
    companion object {
        @ClassRule
        @JvmField
        val server = ReplacementServerRule()
    }
}
