/*
 * Tests the settings actions, the profile counters, credits and the announcement against the app's
 * shared dependencies. All tests share one class-wide replacement server whose data directory
 * holds an app-config.json that some tests rewrite. setLatestVersion and the serve helper edit
 * that file in place with regular expressions, then OtaManager or CyroCloudConfig fetches it back,
 * and each editing test restores the file at its end. snapshot saves composed screens as PNGs
 * under target/ after they are advanced with idle. restartRemoteConfig clears RemoteConfigStore's
 * static state to act like a new process.
 */
package com.fentafen.presentation.more

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.fentafen.ComposableSingletonsMainActivityKt
import com.fentafen.FentaFenApplication
import com.fentafen.core.ota.OtaManager
import com.fentafen.core.ota.OtaState
import com.fentafen.data.local.ThemeManager
import com.fentafen.data.local.ThemePrefs
import com.fentafen.data.local.cachePreferences
import com.fentafen.data.player.AdaptiveQualityController
import com.fentafen.data.remote.CloudAppConfig
import com.fentafen.data.remote.CyroCloudConfig
import com.fentafen.data.remote.RemoteConfig
import com.fentafen.data.remote.RemoteConfigStore
import com.fentafen.data.repository.MusicRepositoryImpl
import com.fentafen.domain.model.Track
import com.fentafen.idle
import com.fentafen.presentation.announcement.AnnouncementDismissals
import com.fentafen.presentation.announcement.AnnouncementOverlay
import com.fentafen.presentation.credits.CreditsScreen
import com.fentafen.presentation.profile.LikedCountUpdater
import com.fentafen.presentation.profile.PlaylistCountLoader
import com.fentafen.presentation.profile.SongsPlayedLoader
import com.fentafen.presentation.profile.UserProfileSheet
import com.fentafen.theme.Skin
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import stubs.server.AccountDeletions
import stubs.server.ReplacementServerRule

/**
 * Settings (tier, skin, storage, history, account deletion, updates), the profile counts, credits and
 * the announcement, against a replacement server whose app config (a copy of stubs/) the tests edit.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest {
    /**
     * Getters, so each use reads the application's current context and dependencies.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val deps get() = FentaFenApplication.dependencies
    private val track = Track(id = "settings-test-1", title = "Test Song", artist = "Test Artist")

    private fun snapshot(activity: ComponentActivity, name: String): Bitmap {
        val view = activity.window.decorView
        // The decor view is drawn whole, at its laid-out size, into an ARGB bitmap. The bitmap is
        // written as target/<name>.png and returned for pixel checks.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bitmap
    }

    private fun until(condition: suspend () -> Boolean) = runBlocking {
        // Polls the condition every 50 ms; withTimeout throws after 10,000 ms, which fails the
        // test.
        withTimeout(10_000) { while (!condition()) delay(50) }
    }

    private fun setLatestVersion(version: String) {
        val config = File(server.dataDir, "app/app-config.json")
        // Matches the latestVersion key with any spacing before the colon and a string value
        // without quotes; for example "latestVersion" : "1.0.0" becomes "latestVersion": "1.1.0".
        config.writeText(config.readText().replace(Regex("\"latestVersion\"\\s*:\\s*\"[^\"]*\""), "\"latestVersion\": \"$version\""))
    }

    @Test
    fun tierAndSkinAreSavedAndRead() {
        val prefs = context.cachePreferences(MusicRepositoryImpl.QUALITY_PREFS)
        val tier = mutableStateOf("Maximum")
        // The action both updates the shown tier and saves it in the quality preferences.
        SetAudioQualityAction("Saver", prefs, tier)()
        assertEquals("Saver", tier.value)
        AdaptiveQualityController.reset()
        // The repository reads the saved tier back in lower case.
        assertEquals("saver", deps.musicRepository.requestedQualityPref())

        SetSkinAction(Skin.ROSE, ThemePrefs(context))()
        assertEquals(Skin.ROSE, ThemeManager.currentSkin)
        // Loading the theme again from the saved prefs keeps ROSE, so the skin was persisted.
        ThemeManager.load(ThemePrefs(context), systemIsDark = true)
        assertEquals(Skin.ROSE, ThemeManager.currentSkin)
    }

    @Test
    fun storageIsMeasuredAndHistoryCleared() {
        // A 4,096-byte file in the cache directory sets a lower bound on the measured cache size.
        File(context.cacheDir, "probe.bin").writeBytes(ByteArray(4_096))
        val usage = runBlocking { loadStorageUsage(context) }
        assertTrue(usage!!.cacheBytes >= 4_096)
        assertEquals(0, usage.offlineTrackCount)

        val library = deps.localLibraryManager
        library.recordHistory(track)
        until { library.fullHistory.first().isNotEmpty() }
        library.clearHistory()
        until { library.fullHistory.first().isEmpty() }
    }

    @Test
    fun accountDeletionIsRequestedThenSignsOut() {
        val profile = deps.userProfileManager
        // Signing in and finishing onboarding give the profile the email that is sent with the
        // request.
        profile.signInWithGoogle("Ann", "ann@example.com")
        profile.completeOnboarding("Ann", "")
        runBlocking { deleteAccountThenSignOut("Moving on", deps.okHttpClient) { profile.signOut() } }
        // The replacement server records each deletion request; the last one is this test's.
        val request = AccountDeletions.requests.last()
        assertEquals("ann@example.com", request.email)
        assertEquals("Moving on", request.reason)
        // The sign-out callback ran after the request and cleared onboarding.
        assertFalse(profile.isOnboarded)
    }

    @Test
    fun aNewerServerVersionIsOfferedDownloadedAndInstalled() {
        val ota = OtaManager(context, deps.okHttpClient)
        setLatestVersion("1.0.0")
        // With 1.0.0 served, the check reports UpToDate.
        runBlocking { ota.checkForUpdate() }
        assertEquals(OtaState.UpToDate, ota.state.value)

        setLatestVersion("1.1.0")
        runBlocking { ota.checkForUpdate() }
        // The cast fails the test with ClassCastException if no update is offered.
        val offered = ota.state.value as OtaState.UpdateAvailable
        assertEquals("1.1.0", offered.info.versionName)

        runBlocking { ota.download(offered.info) }
        val ready = ota.state.value as OtaState.ReadyToInstall
        // The download lands as a file directly inside the cache's updates folder.
        assertTrue(ready.file.isFile && ready.file.parentFile == File(context.cacheDir, "updates"))
        // An APK is a ZIP archive, so its first two bytes are the ZIP signature PK.
        assertEquals("PK", String(ready.file.readBytes().copyOf(2)))

        ota.install(ready.file)
        // Robolectric records started activities instead of launching them. install must start a
        // VIEW intent with the package-archive MIME type.
        val started = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
        // Puts 1.0.0 back, because the config file is shared with the other tests of the class.
        setLatestVersion("1.0.0")
    }

    @Test
    fun profileCountsFollowTheLibrary() {
        val liked = mutableIntStateOf(0)
        val playlists = mutableIntStateOf(0)
        val played = mutableIntStateOf(0)
        runBlocking {
            // Three collectors run on Dispatchers.Default, each writing one count into its int
            // state.
            val jobs = listOf(
                launch(Dispatchers.Default) { deps.musicRepository.getLikedTracks().collectLatest(LikedCountUpdater(liked)) },
                launch(Dispatchers.Default) { PlaylistCountLoader(deps.localLibraryManager, playlists)(this) },
                launch(Dispatchers.Default) { SongsPlayedLoader(deps.localLibraryManager, played)(this) },
            )
            // One like, one playlist and one history entry should bring each count to 1.
            deps.musicRepository.setLiked(track, true)
            deps.localLibraryManager.createPlaylist("Road")
            deps.localLibraryManager.recordHistory(track)
            withTimeout(10_000) {
                while (liked.intValue != 1 || playlists.intValue != 1 || played.intValue != 1) delay(50)
            }
            // runBlocking waits for its children, so the collectors are cancelled to let it
            // return.
            jobs.forEach { it.cancel() }
        }
    }

    @Test
    fun settingsProfileAndCreditsCompose() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            MoreScreen(
                userProfile = deps.userProfileManager,
                localLibraryManager = deps.localLibraryManager,
                okHttpClient = deps.okHttpClient,
                otaManager = OtaManager(context, deps.okHttpClient),
                normalizationEnabled = false,
                onNormalizationChange = {},
                onClose = {},
                onSignedOut = {},
                closeIcon = ComposableSingletonsMainActivityKt.settingsCloseIcon,
            )
            // The profile sheet is composed alongside the settings screen in the same content.
            UserProfileSheet(deps.userProfileManager, deps.localLibraryManager, deps.musicRepository, onDismiss = {}, onSignedOut = {})
        }
        // Idling lets both screens load their data before the snapshot.
        idle(1_000)
        snapshot(activity, "settings")

        val credits = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        credits.setContent { CreditsScreen(versionName = "1.0.0", onBack = {}) }
        idle(500)
        snapshot(credits, "credits")
    }

    /** A process start: the store forgets what it holds in memory and reads its saved JSON again. */
    private fun restartRemoteConfig() {
        // Uses reflection to set RemoteConfigStore's static prefs to null and current to a default
        // RemoteConfig; init then reads the saved JSON again.
        listOf("prefs" to null, "current" to RemoteConfig()).forEach { (name, value) ->
            RemoteConfigStore::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        RemoteConfigStore.init(context)
    }

    @Test
    fun remoteConfigFromEachUpdateOutlivesARestart() {
        val file = File(server.dataDir, "app/app-config.json")
        val original = file.readText()
        fun serve(remote: String) {
            // Replaces the remote object, which must hold no nested braces, with the given JSON.
            // It then fetches the config so the store applies it.
            file.writeText(original.replace(Regex("\"remote\"\\s*:\\s*\\{[^}]*\\}"), "\"remote\": $remote"))
            runBlocking { CyroCloudConfig.refreshNow(context, deps.okHttpClient) }
        }
        restartRemoteConfig()
        try {
            serve("""{"accentColor": "#112233"}""")
            serve("""{"showTrending": false}""")
            // Each update sets a different key. After the restart both values must be present, so
            // the second update kept the first one's accentColor.
            restartRemoteConfig()
            assertEquals("#112233", RemoteConfigStore.config.accentColor)
            assertFalse(RemoteConfigStore.config.showTrending)
        } finally {
            // The finally block restores the defaults and the served file even when an assertion
            // fails.
            RemoteConfigStore.resetToDefaults()
            file.writeText(original)
            runBlocking { CyroCloudConfig.refreshNow(context, deps.okHttpClient) }
        }
    }

    @Test
    fun anAnnouncementShowsOnce() {
        val config = CloudAppConfig(announcementActive = true, announcementId = "welcome", announcementText = "Hello")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { AnnouncementOverlay(config, onOpenLink = {}) }
        idle(500)
        val shown = snapshot(activity, "announcement")

        // stableId maps this config to its announcementId, welcome, as lastSeenId then confirms.
        AnnouncementDismissals.markSeen(context, AnnouncementDismissals.stableId(config))
        assertEquals("welcome", AnnouncementDismissals.lastSeenId(context))
        val again = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        again.setContent { AnnouncementOverlay(config, onOpenLink = {}) }
        idle(500)
        val hidden = snapshot(again, "announcement-seen")
        val x = shown.width / 2
        val y = shown.height / 2
        // The centre pixel differs between the shown and the seen overlay, so the overlay is not
        // drawn a second time.
        assertNotEquals(shown.getPixel(x, y), hidden.getPixel(x, y))
    }

    companion object {
        @ClassRule
        @JvmField
        val server = ReplacementServerRule {}
    }
}
