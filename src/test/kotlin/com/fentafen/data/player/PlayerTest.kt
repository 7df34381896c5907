/*
 * Runs MusicPlayerManager end to end under Robolectric. The real PlaybackService is created and
 * its binder registered, so the manager's MediaController connects in-process, and the catalog and
 * audio come from the replacement server the ClassRule starts once. A ShadowAudioTrack listener
 * tallies the bytes the player writes and keeps the last chunk. Every playbackState emission is
 * appended to seen, so tests can assert on states that have already passed. pumpUntil interleaves
 * real sleeps for network threads with main-looper time, and compose with node renders Compose UI
 * on this test's own frame clock and finds semantics nodes by their text.
 */
package com.fentafen.data.player

import android.content.ComponentName
import android.content.Intent
import android.media.audiofx.Equalizer
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.session.MediaSessionService
import com.fentafen.FentaFenApplication
import com.fentafen.MainActivity
import com.fentafen.core.audio.AudioVocalMode
import com.fentafen.core.security.CryptoManager
import com.fentafen.data.repository.getSkipSegments
import com.fentafen.domain.model.LyricLine
import com.fentafen.domain.model.Track
import com.fentafen.presentation.player.InlineLyricsPanel
import com.fentafen.presentation.player.PlaybackTimeline
import com.fentafen.presentation.player.PlayerViewModel
import com.fentafen.layOutAtScreenSize
import com.fentafen.waitFor
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioTrack
import stubs.server.ReplacementServerRule

/**
 * Jobs P1-P7 through MusicPlayerManager, its MediaController and the real PlaybackService (bound
 * in-process), with the catalog's audio from the replacement server.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val deps get() = FentaFenApplication.dependencies
    private val manager get() = deps.musicPlayerManager
    private val state get() = manager.playbackState.value
    private lateinit var service: ServiceController<PlaybackService>
    /**
     * Updated by the audio listener, which runs on whichever thread writes audio, hence an atomic
     * total and a volatile last chunk.
     */
    private val written = AtomicLong()
    @Volatile private var lastChunk = ByteArray(0)
    /**
     * Only the written bytes are used; the other two listener arguments are ignored.
     */
    private val audio = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
        written.addAndGet(data.size.toLong())
        lastChunk = data
    }
    private val seen = mutableListOf<PlaybackState>()

    @Before
    fun bindService() {
        service = Robolectric.buildService(PlaybackService::class.java).create()
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
        ShadowAudioTrack.addAudioDataListener(audio)
        // Collected in the manager's own scope, so every state lands in seen, even one replaced
        // before pumpUntil looks.
        manager.scope.launch { manager.playbackState.collect { seen += it } }
    }

    @After
    fun unbindService() {
        // ShadowAudioTrack holds its listeners statically, so this one is removed before the next
        // test adds its own.
        ShadowAudioTrack.removeAudioDataListener(audio)
        service.destroy()
    }

    /** Real time for the network, the same time on the main looper's clock, until [done]. */
    private fun pumpUntil(seconds: Double = 15.0, stepMs: Long = 20, done: () -> Boolean): Boolean {
        // With the defaults, 15 s / 20 ms gives 750 rounds; each checks first, then sleeps 20 ms
        // of real time and gives the main looper 20 ms.
        repeat((seconds * 1000 / stepMs).toInt()) {
            if (done()) return true
            Thread.sleep(stepMs)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        }
        return done()
    }

    /**
     * Frames are sent only by node, so a composition made by compose advances only when a node is
     * looked up.
     */
    private val frames = BroadcastFrameClock()

    /**
     * Composes [content] in an activity of its own, recomposed on the main looper at this test's
     * [frames]: after an earlier test's composition in the same JVM, Compose's own frames and
     * dispatcher may not run a new composition's updates.
     */
    private fun compose(content: @Composable () -> Unit): ViewRootForTest {
        // The recomposer runs on the main dispatcher with frames as its clock, and setContent uses
        // it as the parent, so recomposition waits on this test's frames.
        val recomposer = Recomposer(Dispatchers.Main + frames)
        CoroutineScope(Dispatchers.Main + frames).launch { recomposer.runRecomposeAndApplyChanges() }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent(recomposer, content) }
        // The content view's first child is the ComposeView, whose first child is the Compose view
        // that implements ViewRootForTest.
        return (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
    }

    /** After a frame and a layout at the screen's size, the node that shows [label] as its text or description. */
    private fun ViewRootForTest.node(label: String): SemanticsNode? {
        // Pushes state writes made on the test thread to the recomposer before the frame, then
        // lays out so bounds are known.
        Snapshot.sendApplyNotifications()
        frames.sendFrame(System.nanoTime())
        (view.parent as View).layOutAtScreenSize()
        // Unmerged nodes are searched, so a label inside a merged parent is found on its own node.
        return semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).firstOrNull {
            label in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } ||
                label in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        }
    }

    private fun catalog(query: String) = runBlocking { deps.musicRepository.searchTracks(query) }

    /**
     * Fetches the whole body through the app's own OkHttp client.
     */
    private fun bytesOf(url: String) =
        deps.okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    /** Plays [tracks] with repeat one, so the short catalog songs keep playing. */
    private fun playLooping(tracks: List<Track>, index: Int = 0) {
        // Two cycles from the start reach REPEAT_MODE_ONE, which is asserted before the queue
        // starts.
        manager.cycleRepeatMode()
        manager.cycleRepeatMode()
        assertEquals(Player.REPEAT_MODE_ONE, state.repeatMode)
        manager.playQueue(tracks, index)
        assertTrue(pumpUntil { state.isPlaying && state.currentTrack?.id == tracks[index].id })
    }

    @Test
    fun aListPlaysThroughTheServiceAndTheQueueAdvances() {
        val list = catalog("hindi").take(3)
        manager.playQueue(list, 0)
        // Checked against seen rather than state, so a playing state that has already been
        // replaced still counts.
        assertTrue(pumpUntil { seen.any { it.isPlaying && it.currentTrack?.id == list[0].id } })
        assertTrue(manager.mediaController!!.isConnected)
        // The controller window carries the next songs, so playback goes on to the end by itself.
        assertTrue(pumpUntil(30.0) { state.currentTrack?.id == list[2].id && !state.isPlaying && !state.isBuffering })
        // More than 100 000 bytes of audio reached the audio track across the three songs.
        assertTrue(written.get() > 100_000)
        assertEquals(list.map { it.id }, state.queue.map { it.id })
        assertNull(state.error)
    }

    @Test
    fun transportShuffleRepeatAndSpeedReachThePlayer() {
        val list = catalog("hindi").take(4)
        playLooping(list, 1)
        val controller = manager.mediaController!!
        assertEquals(Player.REPEAT_MODE_ONE, controller.repeatMode)
        manager.skipToNext()
        // Early in the song, or previous restarts it instead.
        assertTrue(pumpUntil { state.currentTrack?.id == list[2].id && state.isPlaying && controller.currentPosition < 2_000 })
        manager.skipToPrevious()
        assertTrue(pumpUntil { state.currentTrack?.id == list[1].id && state.isPlaying })
        manager.togglePlayPause()
        assertTrue(pumpUntil { !controller.playWhenReady && !state.isPlaying })
        manager.togglePlayPause()
        assertTrue(pumpUntil { state.isPlaying })
        manager.seekTo(4_000)
        assertTrue(pumpUntil { state.currentPositionMs > 4_000 })
        manager.setPlaybackSpeed(1.5f)
        assertTrue(pumpUntil { controller.playbackParameters.speed == 1.5f })
        // With index 1 current, shuffle keeps the already played first song and the current one in
        // place and reorders only the rest; turning shuffle off brings back the original order.
        manager.toggleShuffle()
        assertTrue(state.shuffleEnabled)
        assertEquals(list.take(2).map { it.id }, state.queue.take(2).map { it.id })
        assertEquals(list.map { it.id }.toSet(), state.queue.map { it.id }.toSet())
        manager.toggleShuffle()
        assertEquals(list.map { it.id }, state.queue.map { it.id })
        // From REPEAT_MODE_ONE, one more cycle gives REPEAT_MODE_OFF, both on the controller and
        // in state.
        manager.cycleRepeatMode()
        assertTrue(pumpUntil { controller.repeatMode == Player.REPEAT_MODE_OFF })
        assertEquals(Player.REPEAT_MODE_OFF, state.repeatMode)
    }

    @Test
    fun theQueueSheetEditsTheQueue() {
        val list = catalog("hindi").take(5)
        playLooping(list.take(3))
        // With a queue of 3 and index 0 current, addToQueue appends list[3] (4 items). playNext
        // then puts list[4] at index 1 (5 items), and removing index 1 takes it out again (4
        // items).
        manager.addToQueue(list[3])
        assertEquals(list[3].id, state.queue.last().id)
        assertTrue(state.queueMessage!!.startsWith("Added to queue"))
        manager.playNext(list[4])
        assertEquals(list[4].id, state.queue[1].id)
        manager.removeQueueItem(1)
        assertFalse(state.queue.any { it.id == list[4].id })
        val viewModel = PlayerViewModel(manager, deps.musicRepository, deps.audioFxManager)
        // Starting the same 4-item queue at index 2 keeps its size; clearing after the current
        // item then leaves indices 0 to 2, which is 3 songs.
        viewModel.playQueue(state.queue, 2)
        assertTrue(pumpUntil { state.currentTrack?.id == list[2].id && state.isPlaying })
        assertEquals(4, state.queue.size)
        viewModel.clearQueueAfterCurrent()
        assertEquals(3, state.queue.size)
        assertEquals("Cleared upcoming songs", state.queueMessage)
        // Messages clear themselves after a few seconds.
        assertTrue(pumpUntil { state.queueMessage == null })
    }

    @Test
    fun vocalModeEqualizerAndNormalizationChangeTheSound() {
        // The mode is set before the song starts.
        manager.setVocalMode(AudioVocalMode.INSTRUMENTAL_ONLY)
        val track = catalog("hindi").first()
        playLooping(listOf(track))
        // The stream's own bytes, fetched again so the written audio can be searched for in them.
        val pcm = bytesOf(state.currentTrack!!.streamingUrl!!)
        // The vocal remover sits in the audio sink: the written PCM is no longer the song's.
        assertTrue(pumpUntil { state.currentPositionMs > 1_000 })
        // A sample of the last written chunk appears nowhere in the stream bytes.
        assertFalse(contains(pcm, sample(lastChunk)))
        manager.setVocalMode(AudioVocalMode.NORMAL)
        assertTrue(pumpUntil { contains(pcm, sample(lastChunk)) })

        val fx = deps.audioFxManager
        fx.setEnabled(true)
        fx.applyPreset("Bass")
        // The equalizer bound to the service player's audio session.
        val equalizer = fx.javaClass.getDeclaredField("equalizer").apply { isAccessible = true }.get(fx) as Equalizer
        assertTrue(equalizer.enabled)
        // The "Bass" preset sets the five band levels to 600, 400, 0, 0, 0.
        assertEquals(listOf(600, 400, 0, 0, 0), fx.bandLevels.value)
        fx.setBandLevel(4, 300)
        // Moving one band labels the preset Custom; reset goes back to Flat.
        assertEquals("Custom", fx.selectedPreset.value)
        fx.reset()
        assertEquals("Flat", fx.selectedPreset.value)
        fx.setEnabled(false)
        // Disabling the manager disables the same Equalizer object read above.
        assertFalse(equalizer.enabled)
        fx.setNormalization(true)
        assertTrue(fx.normalizationEnabled.value)
    }

    @Test
    fun theSleepTimerFadesOutThenPausesAndCanBeCancelled() {
        playLooping(catalog("hindi").take(1))
        val controller = manager.mediaController!!
        manager.startSleepTimer(5)
        assertEquals("5:00", manager.sleepTimerText.value)
        // The condition is never true, so this runs the full second before cancelling.
        pumpUntil(1.0) { false }
        manager.cancelSleepTimer()
        assertTrue(pumpUntil { manager.sleepTimerText.value == null })
        assertTrue(state.isPlaying)

        // With 1 minute set, 45 s of looper time leaves 15 s, where the volume is about half. 16 s
        // more passes the end, so playback pauses, the text clears and the volume is back at 1.
        manager.startSleepTimer(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
        // 15 seconds left: half volume.
        assertTrue(pumpUntil { controller.volume in 0.4f..0.6f })
        assertEquals("0:15", manager.sleepTimerText.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertTrue(pumpUntil { !controller.playWhenReady })
        assertNull(manager.sleepTimerText.value)
        assertEquals(1f, controller.volume)
    }

    @Test
    fun aStalledSongIsSkippedByTheWatchdog() {
        val fifo = File(app.cacheDir, "stalled.wav")
        // mkfifo makes a named pipe; with no writer, opening it for reading blocks, so the player
        // gets no data and stays buffering.
        ProcessBuilder("mkfifo", fifo.path).start().waitFor()
        val good = catalog("hindi").first()
        val stalled = Track("stalled", "Stalled", "Nobody", streamingUrl = fifo.path)
        manager.playQueue(listOf(stalled, good), 0)
        assertTrue(pumpUntil { state.isBuffering && manager.mediaController?.playbackState == Player.STATE_BUFFERING })
        // 26 s of main-looper time pass at once, without waiting that long in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26))
        assertTrue(pumpUntil { state.currentTrack?.id == good.id && seen.any { it.isPlaying && it.currentTrack?.id == good.id } })
        assertTrue(seen.any { it.error == "Skipped a stalled song" })
        // Opening the pipe for writing and closing it lets any reader still blocked on it finish.
        fifo.outputStream().close()
    }

    @Test
    fun aFailedStreamIsRecoveredOrReported() {
        val track = catalog("hindi").first()
        // Same host, with an x appended to the id; playback must go on from a different URL with
        // no error.
        val broken = "https://aac.saavncdn.com/none/${track.id}x_320.wav"
        manager.playQueue(listOf(track.copy(streamingUrl = broken)), 0)
        assertTrue(pumpUntil(30.0) { seen.any { it.isPlaying } })
        assertNotEquals(broken, state.currentTrack!!.streamingUrl)
        assertNull(state.error)

        // Another broken URL, with a title and artist unlike the catalog's; the manager ends with
        // the error message and does not play.
        val nowhere = Track("nowhere", "Zzqx Unheard Of", "Nobody At All", streamingUrl = broken.replace("x_", "y_"))
        manager.playQueue(listOf(nowhere), 0)
        assertTrue(pumpUntil(40.0) { state.error == "Couldn't play this song" })
        assertFalse(state.isPlaying)
    }

    @Test
    fun aSealedDownloadPlaysFromDisk() {
        // The unencrypted bytes of a catalog song, sealed below with a fixed IV made of the bytes
        // 0 to 15.
        val wav = bytesOf(runBlocking { deps.musicRepository.getStreamingUrl(catalog("hindi").first()) })
        val iv = Base64.encodeToString(ByteArray(16) { it.toByte() }, Base64.NO_WRAP)
        val crypto = CryptoManager(app)
        val file = File(app.filesDir, "offline/sealed.enc").apply { parentFile!!.mkdirs() }
        // Encrypts the whole song with the cipher cipherAt gives for offset 0.
        file.writeBytes(crypto.cipherAt(iv, 0).doFinal(wav))
        // Reading from any byte decrypts from there.
        val source = EncryptedDataSource(crypto)
        val uri = Uri.parse(EncryptedDataSource.uriFor(file.path, iv))
        // 1 001 is 62 blocks of 16 plus 9 bytes, so the read starts in the middle of a cipher
        // block; the 100 bytes must equal plain bytes 1 001 to 1 100.
        source.open(DataSpec.Builder().setUri(uri).setPosition(1_001).setLength(100).build())
        val part = ByteArray(100)
        assertEquals(100, source.read(part, 0, 100))
        source.close()
        assertTrue(part.contentEquals(wav.copyOfRange(1_001, 1_101)))

        // A downloaded track that carries only the file path and IV, with no streaming URL; it
        // must play without error.
        val sealed = Track("sealed", "Sealed Song", "Vault", isDownloaded = true, localFilePath = file.path, encryptionIv = iv)
        manager.playQueue(listOf(sealed), 0)
        assertTrue(pumpUntil { seen.any { it.isPlaying && it.currentTrack?.id == "sealed" } })
        assertTrue(written.get() > 0)
        assertNull(state.error)
    }

    @Test
    fun theSessionResumesAfterARestart() {
        val list = catalog("hindi").take(3)
        playLooping(list, 1)
        manager.setPlaybackSpeed(1.25f)
        manager.seekTo(3_000)
        assertTrue(pumpUntil { manager.currentPositionMs() >= 3_000 })
        manager.pause()
        assertTrue(pumpUntil { !state.isPlaying })

        // A second MusicPlayerManager over the same dependencies reads back what the first one
        // saved.
        val restarted = MusicPlayerManager(app, deps.musicRepository, deps.localLibraryManager, deps.okHttpClient)
        restarted.resumeSavedSession()
        // Track, queue, repeat mode, speed and position are restored before any pumping; the
        // controller then loads the same item without starting playback.
        val restored = restarted.playbackState.value
        assertEquals(list[1].id, restored.currentTrack?.id)
        assertEquals(list.map { it.id }, restored.queue.map { it.id })
        assertEquals(Player.REPEAT_MODE_ONE, restored.repeatMode)
        assertEquals(1.25f, restarted.playbackSpeed.value)
        assertTrue(restored.currentPositionMs >= 3_000)
        assertTrue(pumpUntil { restarted.mediaController?.currentMediaItem?.mediaId == list[1].id })
        assertFalse(restarted.playbackState.value.playWhenReady)
    }

    @Test
    fun skipSegmentsComeFromTheirHost() = runBlocking {
        // Only the non-music parts count; stubs/skip-segments.json lists a sponsor part too.
        assertEquals(listOf(0L to 2L), deps.musicRepository.getSkipSegments("pQ7nB3kD8sE"))
        assertTrue(deps.musicRepository.getSkipSegments("unknown").isEmpty())
    }

    @Test
    fun lyricsLoadForThePlayingSong() {
        val viewModel = PlayerViewModel(manager, deps.musicRepository, deps.audioFxManager)
        playLooping(catalog("Baarish Ki Chitthi").take(1))
        // Up to 20 s for the lyrics to arrive; the first line is the one used in the LRC parsing
        // test.
        assertTrue(pumpUntil(20.0) { viewModel.lyrics.value.isNotEmpty() })
        assertEquals("Baarish ki chitthi aayi hai", viewModel.lyrics.value.first().words)
        assertFalse(viewModel.lyricsLoading.value)
    }

    @Test
    fun theTimelineSeeksWithinTheSongItNowShows() {
        // A 100 000 ms song shows 01:40, so a tap in the middle seeks to 50 000. After switching
        // to a 200 000 ms song showing 03:20, the same tap seeks to 100 000.
        var shown by mutableStateOf(PlaybackState(Track("first", "First", "A"), durationMs = 100_000))
        var seekedTo = -1L
        val root = compose { PlaybackTimeline(shown, onSeek = { seekedTo = it }) }
        // A tap in the middle of the bar seeks to the middle of the song shown.
        fun tapMiddle() {
            // The centre of the bar's node, in root coordinates.
            val middle = root.node("Playback position")!!.boundsInRoot.center
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
                root.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, middle.x, middle.y, 0))
            }
        }
        waitFor(10) { root.node("01:40") != null }
        tapMiddle()
        assertEquals(50_000L, seekedTo)
        shown = PlaybackState(Track("second", "Second", "A"), durationMs = 200_000)
        waitFor(10) { root.node("03:20") != null }
        tapMiddle()
        assertEquals(100_000L, seekedTo)
    }

    @Test
    fun inlineLyricsFollowTheOffsetWhileTheSongPlays() {
        // The position stays at 1 000 ms. With offset 0 it falls in Line one (500 to 3 000). With
        // offset 2 500 it reads as 3 500, inside Line two (3 000 to 6 000).
        val lines = listOf(LyricLine(500, "Line one"), LyricLine(3_000, "Line two"), LyricLine(6_000, "Line three"))
        var offset by mutableLongStateOf(0L)
        val root = compose { InlineLyricsPanel(lines, { 1_000L }, onSeek = {}, onOpenFullLyrics = {}, offsetMs = offset) }
        // The active line is written larger than the others.
        fun fontSize(words: String) = root.node(words)?.let { node ->
            mutableListOf<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action!!(it) }.firstOrNull()?.layoutInput?.style?.fontSize?.value
        } ?: 0f
        fun active(words: String) = lines.map { it.words }.maxBy(::fontSize) == words
        waitFor(10) { active("Line one") }
        offset = 2_500L
        waitFor(10) { active("Line two") }
    }

    @Test
    fun aNotificationRequestOpensThePlayer() {
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_PLAYER, true)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Creating the activity with the open-player extra gives version 1; each further intent
        // with it adds 1.
        assertEquals(1, controller.get().openPlayerRequestVersion)
        controller.newIntent(intent)
        assertEquals(2, controller.get().openPlayerRequestVersion)
    }

    /** 64 bytes from the middle of a written chunk. */
    private fun sample(chunk: ByteArray) = if (chunk.size < 128) chunk else chunk.copyOfRange(chunk.size / 2, chunk.size / 2 + 64)

    private fun contains(haystack: ByteArray, needle: ByteArray): Boolean =
        (0..haystack.size - needle.size).any { start -> needle.indices.all { haystack[start + it] == needle[it] } }

    companion object {
        /**
         * One replacement server for the whole class, exposed as the public static field JUnit
         * needs.
         */
        @ClassRule
        @JvmField
        val server = ReplacementServerRule()
    }
}
