/*
 * Hosts the whole interface in Compose and decides what the user may see before the app proper.
 * onCreate holds the first frame with a pre-draw listener until isAppReady is set, then composes
 * AppRoot, which starts from a stored ban or a checking state and runs effects, keyed on
 * connectivity and on the gate state, that move it to onboarding, a ban notice or the main
 * scaffold. Over that, AppRoot picks at most one blocking dialog from the cloud config and the OTA
 * state, then the announcement overlay and the splash. MainScaffold builds the view models from
 * the shared dependencies, tracks which page sits over the tabs, and sends every play tap to
 * PlayerViewModel. Intents carrying EXTRA_OPEN_PLAYER bump a counter that MainScaffold watches in
 * order to expand the player.
 */
package com.fentafen

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fentafen.core.ota.OtaManager
import com.fentafen.core.ota.OtaState
import com.fentafen.data.remote.AccessDecision
import com.fentafen.data.remote.CloudAppConfig
import com.fentafen.data.remote.CyroCloudConfig
import com.fentafen.data.repository.UserProfileManager
import com.fentafen.domain.model.Track
import com.fentafen.presentation.announcement.AnnouncementOverlay
import com.fentafen.presentation.artist.ArtistPortalView
import com.fentafen.presentation.common.SongActionBottomSheet
import com.fentafen.presentation.explore.ExploreScreen
import com.fentafen.presentation.explore.ExploreViewModel
import com.fentafen.presentation.history.HistoryScreen
import com.fentafen.presentation.home.HomeScreen
import com.fentafen.presentation.home.HomeViewModel
import com.fentafen.presentation.intro.CyroSplashOverlay
import com.fentafen.presentation.onboarding.AccessGateState
import com.fentafen.presentation.onboarding.BanNotice
import com.fentafen.presentation.onboarding.BanNoticeOverlay
import com.fentafen.presentation.library.LibraryScreen
import com.fentafen.presentation.library.LibraryViewModel
import com.fentafen.presentation.mood.MoodFolder
import com.fentafen.presentation.mood.MoodFolderScreen
import com.fentafen.presentation.more.MoreScreen
import com.fentafen.presentation.onboarding.OnboardingScreen
import com.fentafen.presentation.player.MiniPlayerBar
import com.fentafen.presentation.player.PlayerScreen
import com.fentafen.presentation.player.PlayerViewModel
import com.fentafen.presentation.playlist.AddToPlaylistSheet
import com.fentafen.presentation.playlist.PlaylistDetailScreen
import com.fentafen.presentation.profile.UserProfileSheet
import com.fentafen.presentation.search.SearchScreen
import com.fentafen.presentation.search.SearchViewModel
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterBackground
import com.fentafen.theme.HunterNavIndicator
import com.fentafen.theme.HunterNavSelected
import com.fentafen.theme.HunterNavUnselected
import com.fentafen.theme.HunterSurface
import com.fentafen.theme.HunterSurfaceVariant
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary
import com.fentafen.theme.HunterToggleOnDeep
import kotlin.jvm.internal.Ref.BooleanRef
import kotlinx.coroutines.launch

/**
 * The app's one activity: the intro, the access gate with onboarding and the ban notice, the cloud
 * config dialogs, and the main scaffold with its four tabs.
 */
class MainActivity : ComponentActivity() {

    /** The container built by [FentaFenApplication]. */
    val dependencies: AppDependencies get() = FentaFenApplication.dependencies

    /** Counts the requests to open the player since start; 0 means none. */
    var openPlayerRequestVersion by mutableIntStateOf(0)
        /**
         * A counter rather than a flag, so each new request changes the value and relaunches the
         * effect keyed on it; a flag already true would not change on a second request.
         */
        private set

    /** Holds the first frame until the first composition is in place. */
    private val isAppReady = BooleanRef()

    // Whatever the answer, the cloud config is read again so a pending announcement can be notified.
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // The granted result is ignored. The work runs on the activity's lifecycle scope, so
            // it is cancelled if the activity is destroyed first.
            lifecycleScope.launch { refreshCloudConfigAfterPermission(this@MainActivity) }
        }

    /**
     * Every start passes through here: the intent is counted, the first frame is held back, and
     * the root composable is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launch intent is counted as well as later ones, so a cold start from the
        // notification can also open the player.
        countOpenPlayerRequest(intent)
        val content = window.decorView
        // A pre-draw listener returning false cancels that draw pass, so the window keeps its
        // starting look until the first composition is ready.
        content.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // isAppReady is handed to markAppReady in AppRoot's first effect. Until its
                // element is true, every frame is skipped and the check runs again on the next
                // pass.
                if (!isAppReady.element) return false
                // Removed once it lets a frame through, so later frames are not held by it.
                content.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })
        // Everything below is Compose. The dark scheme takes its primary, background and surface
        // colours from the app theme.
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(primary = HunterAccent, background = HunterBackground, surface = HunterSurface),
            ) {
                AppRoot()
            }
        }
    }

    /**
     * Reached when the running activity is handed a new intent instead of being created again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored first, so a later intent read returns this one rather than the launch intent.
        setIntent(intent)
        countOpenPlayerRequest(intent)
    }

    private fun countOpenPlayerRequest(intent: Intent?) {
        // The extra defaults to false, and the comparison with true also covers a null intent, so
        // only an explicit true adds one.
        if (intent?.getBooleanExtra(EXTRA_OPEN_PLAYER, false) == true) openPlayerRequestVersion++
    }

    /** Asks for the notification permission (Android 13+) that the playback notification needs. */
    fun requestNotificationPermissionForPlaybackIfNeeded() {
        // Below Android 13 the permission is not asked for at run time, and an already granted
        // permission skips the launcher. In both cases no result arrives, so the cloud config
        // refresh in the callback does not run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /** Records the ban and signs out, as OnboardingScreen does, then shows the ban notice. */
    private fun applyBan(decision: AccessDecision.Banned, accessState: MutableState<AccessGateState>) {
        // The record falls back to the profile's googleEmail when the decision brings a blank
        // email. That value is read before signOut is called.
        val profile = dependencies.userProfileManager
        profile.recordBan(
            decision.email.ifBlank { profile.googleEmail },
            decision.message,
            decision.bannedAt,
            decision.supportUrl,
        )
        // Signing out comes after the record is written, so the stored ban remains for
        // storedAccessState on the next start.
        profile.signOut()
        // Set last, so the overlay appears once the record is written. The notice keeps the
        // decision's email exactly as received, even when blank.
        accessState.value = AccessGateState.Banned(
            BanNotice(decision.message, decision.email, decision.bannedAt, decision.supportUrl),
        )
    }

    /**
     * A failure to start the viewer, for example when no app handles the link, is swallowed and
     * nothing is shown.
     */
    private fun openLink(url: String) {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    @Composable
    private fun AppRoot() {
        // Holds the app-wide state that outlives the scaffold: gate, intro, connectivity banners,
        // back-to-exit and the dialogs.
        val deps = dependencies
        val profile = deps.userProfileManager
        // Collected as State so that the effects keyed on its value relaunch on each connectivity
        // change.
        val isOnline = deps.connectivityMonitor.isOnline().collectAsState()
        // A stored ban is shown at once and rechecked by accessBanSync; everything else waits for
        // the gate.
        val accessState = remember { mutableStateOf(storedAccessState(profile)) }
        // The flag lives in FentaFenApplication for the whole process, so a recreated activity
        // does not replay the splash.
        val showIntro = remember { mutableStateOf(!FentaFenApplication.introShownThisProcess) }
        // Stays false until both the intro and the gate overlay are gone, which is what lets the
        // scaffold animate in.
        val animateIn = remember { mutableStateOf(false) }
        // These two carry the offline and back-online banner state between runs of the
        // connectivity effect.
        val hadOfflineState = remember { mutableStateOf(false) }
        val showBackOnline = remember { mutableStateOf(false) }
        // A value of 0 means back is not armed. Any other value is the time of the first press.
        val exitArmedAt = remember { mutableStateOf(0L) }
        // Saveable, so the chosen tab and the soft-update dismissal survive recreation of the
        // activity but not a new process.
        val selectedTab = rememberSaveable { mutableStateOf(MainTab.Home) }
        var softUpdateDismissed by rememberSaveable { mutableStateOf(false) }
        val cloudConfig by CyroCloudConfig.configState.collectAsState()
        val otaState by deps.otaManager.state.collectAsState()
        // Binds the ban handler to this composition's accessState, so the effects can apply a ban
        // without holding the state themselves.
        val applyBan: (AccessDecision.Banned) -> Unit = { applyBan(it, accessState) }
        // Checking, NeedsLogin and Banned all count as an overlay. Only Allowed frees the back
        // handler and the scaffold animation.
        val showOnboardingOverlay = accessState.value !is AccessGateState.Allowed

        // Keyed on Unit, so it runs once per composition of AppRoot and releases the held first
        // frame.
        LaunchedEffect(Unit) { markAppReady(isAppReady) }
        // Keyed on connectivity, so going offline or online cancels the running check and starts a
        // fresh one with the current value.
        LaunchedEffect(isOnline.value) {
            checkAccessGate(deps, profile.isOnboarded, applyBan, accessState, isOnline)
        }
        LaunchedEffect(isOnline.value) { accessAllowSync(deps, accessState, applyBan) }
        // The second key restarts the ban sync whenever the state enters or leaves Banned, as well
        // as on connectivity changes.
        LaunchedEffect(isOnline.value, accessState.value is AccessGateState.Banned) {
            accessBanSync(deps, accessState, isOnline)
        }
        // Runs again on every gate transition.
        LaunchedEffect(accessState.value) { notificationPermissionCheck(accessState) }
        // Each connectivity change starts a new banner run and cancels the earlier one.
        LaunchedEffect(isOnline.value) { offlineBackOnlineBanner(isOnline, hadOfflineState, showBackOnline) }
        // Runs again each time the selected tab changes.
        LaunchedEffect(selectedTab.value) { applyScreenFocus(selectedTab.value) }
        // A new timestamp restarts this effect, so each first press of back gets its own full
        // window.
        LaunchedEffect(exitArmedAt.value) { clearExitArmedAfterDelay(exitArmedAt) }
        // Both keys must be false: for example, a signed-in user whose splash finishes while the
        // gate is still Checking sees no fade-in until the gate turns Allowed.
        LaunchedEffect(showIntro.value, showOnboardingOverlay) {
            if (!showIntro.value && !showOnboardingOverlay) setAnimateIn(animateIn)
        }
        LaunchedEffect(showIntro.value, showOnboardingOverlay) {
            // Runs again when the intro ends or the overlay state flips, with showIntro passed in
            // as mutable state.
            resumeSavedSessionCheck(showOnboardingOverlay, deps, showIntro)
        }

        // Back twice within about two seconds leaves the app.
        BackHandler(enabled = !showOnboardingOverlay) {
            // Any nonzero value means a first press was armed and not yet cleared, so this press
            // ends the activity.
            if (exitArmedAt.value != 0L) {
                finish()
            } else {
                exitArmedAt.value = System.currentTimeMillis()
                // Arms the exit. The reset to 0 belongs to the effect keyed on exitArmedAt.
                Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show()
            }
        }

        // Later children draw on top: the gate content, then the dialogs, then announcements, then
        // the splash.
        Box(Modifier.fillMaxSize().background(HunterBackground)) {
            // Exactly one gate view is shown for the current state.
            when (val state = accessState.value) {
                // Only a spinner while the gate is undecided.
                AccessGateState.Checking -> CircularProgressIndicator(
                    color = HunterAccent,
                    modifier = Modifier.align(Alignment.Center),
                )
                // Only the NeedsLogin state leads here. The onboarding screen is handed the shared
                // access client and the live online flag.
                AccessGateState.NeedsLogin -> OnboardingScreen(
                    userProfile = profile,
                    // OnboardingScreen finishes only after the access server allowed the account.
                    onFinished = { accessState.value = AccessGateState.Allowed },
                    isOnline = isOnline.value,
                    accessControlClient = deps.accessControlClient,
                )
                is AccessGateState.Banned -> BanNoticeOverlay(state.notice, onDismiss = { finish() })
                // With visible false nothing inside is composed, so MainScaffold and its view
                // models are created only once the gate allows and the intro has ended. The enter
                // slide starts one twelfth of the height down, for example 200 px on a 2400 px
                // tall layout.
                AccessGateState.Allowed -> AnimatedVisibility(
                    visible = animateIn.value,
                    enter = fadeIn() + slideInVertically { it / 12 },
                ) {
                    MainScaffold(
                        selectedTab,
                        isOnline,
                        showBackOnline.value,
                        onSignedOut = { accessState.value = AccessGateState.NeedsLogin },
                    )
                }
            }

            // Computed once, then used both to force the install dialog and to pick the forced
            // update.
            val updateBarrier = CyroCloudConfig.isUpdateBarrierActive(cloudConfig)
            val ota = otaState
            // The first matching case wins, so at most one dialog shows. For example, with
            // maintenance on and an update downloaded, only the maintenance dialog appears; with
            // no maintenance, a downloaded update shows before any update prompt.
            when {
                cloudConfig.isMaintenanceMode -> MaintenanceDialog(cloudConfig)
                // While the barrier is active, the install dialog offers no Later and cannot be
                // dismissed.
                ota is OtaState.ReadyToInstall -> InstallDialog(ota, forced = updateBarrier)
                // The forced prompt gets a no-op dismiss, so only downloading moves past it.
                updateBarrier -> UpdateDialog(cloudConfig, forced = true, onDismiss = {})
                // The soft prompt needs three things: not dismissed in this saved state, a
                // non-blank update URL, and an installed version lower than latestVersion.
                !softUpdateDismissed && cloudConfig.updateUrl.isNotBlank() &&
                    CyroCloudConfig.isVersionLower(CyroCloudConfig.getInstalledAppVersion(), cloudConfig.latestVersion) ->
                    UpdateDialog(cloudConfig, forced = false, onDismiss = { softUpdateDismissed = true })
                // The result of a check from settings.
                ota is OtaState.UpdateAvailable ->
                    UpdateDialog(cloudConfig, forced = false, onDismiss = { deps.otaManager.dismiss() })
            }
            // Announcements show only past the gate and never over maintenance.
            if (accessState.value is AccessGateState.Allowed && !cloudConfig.isMaintenanceMode) {
                AnnouncementOverlay(cloudConfig, onOpenLink = ::openLink)
            }

            // Drawn last in the Box, so the splash covers the gate, the dialogs and the
            // announcements until it reports finished.
            if (showIntro.value) {
                CyroSplashOverlay(
                    onFinished = {
                        FentaFenApplication.introShownThisProcess = true
                        showIntro.value = false
                    },
                )
            }
        }
    }

    /**
     * The four tabs and the pages they open (artist, playlist, history, mood folder, settings), the
     * song options and add-to-playlist sheets, the mini player and the player sheet. Taps play
     * through [PlayerViewModel] with their list.
     */
    @OptIn(ExperimentalSharedTransitionApi::class)
    @Composable
    private fun MainScaffold(
        selectedTab: MutableState<MainTab>,
        isOnline: State<Boolean>,
        showBackOnline: Boolean,
        onSignedOut: () -> Unit,
    ) {
        // Each view model is created on first request and then kept by the activity's view model
        // store, so the factory lambdas run once and later recompositions reuse the same
        // instances.
        val deps = dependencies
        val playerViewModel = viewModel { PlayerViewModel(deps.musicPlayerManager, deps.musicRepository, deps.audioFxManager) }
        val homeViewModel = viewModel {
            HomeViewModel(
                deps.musicRepository,
                deps.personalizationEngine,
                deps.homeShelvesCache,
                deps.recentTracksStore,
                deps.localLibraryManager,
            )
        }
        val searchViewModel = viewModel { SearchViewModel(deps.musicRepository, deps.localLibraryManager) }
        val exploreViewModel = viewModel { ExploreViewModel(deps.musicRepository, deps.okHttpClient, deps.personalizationEngine) }
        val libraryViewModel = viewModel { LibraryViewModel(deps.musicRepository) }
        // The playback state feeds the mini player, the player sheet's visibility and the prefetch
        // effect.
        val playbackState = playerViewModel.playbackState.collectAsState()
        val normalization by deps.audioFxManager.normalizationEnabled.collectAsState()
        // These sheet flags and the open artist are saveable, so they come back after recreation.
        val isPlayerExpanded = rememberSaveable { mutableStateOf(false) }
        val showSettings = rememberSaveable { mutableStateOf(false) }
        val showProfile = rememberSaveable { mutableStateOf(false) }
        var showHistory by rememberSaveable { mutableStateOf(false) }
        var openArtist by rememberSaveable { mutableStateOf<String?>(null) }
        // Held with plain remember, so the open playlist, mood page and the two track sheets are
        // lost when the activity is recreated.
        var openPlaylist by remember { mutableStateOf<Pair<Long, String>?>(null) }
        var openMood by remember { mutableStateOf<MoodFolder?>(null) }
        var optionsTrack by remember { mutableStateOf<Track?>(null) }
        var addToPlaylistTrack by remember { mutableStateOf<Track?>(null) }
        // Must outlive the add-to-playlist sheet, whose adds run on it.
        val sheetScope = rememberCoroutineScope()
        // Every list tap calls this with the whole list and the tapped index.
        val playList: (List<Track>, Int) -> Unit = playerViewModel::playQueue
        val addToPlaylist: (Track) -> Unit = { addToPlaylistTrack = it }
        // Runs on sheetScope, so the deletion goes on after the sheet that asked for it closes.
        val deleteDownload: (Track) -> Unit = { sheetScope.launch { deps.musicRepository.deleteDownload(it.id) } }
        // The pages opened over the tabs close, or they would cover the artist page (from the player).
        val showArtist: (String) -> Unit = {
            openPlaylist = null
            showHistory = false
            openMood = null
            openArtist = it
        }
        // Settings and profile close first, then the caller moves the gate to NeedsLogin.
        val signedOut = {
            showSettings.value = false
            showProfile.value = false
            onSignedOut()
        }

        // The scaffold shows only past the gate, so no onboarding covers it.
        val homeState = homeViewModel.state
        // The state objects are read below both for the artwork lists and as effect keys.
        val exploreState = exploreViewModel.state
        val libraryState = libraryViewModel.state
        // Artwork order is the spotlight track when present, then quick picks, trending and
        // recommendations. The effect compares these lists by equality, so a rebuilt list with the
        // same tracks does not restart it.
        val homeArtwork = homeState.value.let { listOfNotNull(it.spotlightTrack) + it.quickPicks + it.trending + it.forYouRecommendations }
        val exploreArtwork = exploreState.value.let { it.spotlightTracks + it.newReleases + it.charts }
        // The warmup restarts when any artwork list, the remote playlists, the library state or
        // connectivity changes.
        LaunchedEffect(homeArtwork, exploreArtwork, homeViewModel.remotePlaylistState.value, libraryState.value, isOnline.value) {
            imageWarmupPass(
                false, homeArtwork, exploreArtwork, isOnline,
                homeState, homeViewModel.remotePlaylistState, libraryState,
            )
        }
        // Takes at most 30 tracks, up to 10 from each of three lists, deduplicated by id with the
        // first occurrence kept. A song both in quick picks and among the liked tracks counts
        // once, at its quick-pick place.
        val likelySelections = (homeState.value.quickPicks.take(10) + homeState.value.recentlyPlayed.take(10) +
            libraryState.value.likedTracks.take(10)).distinctBy { it.id }
        // The buffering flag is a key, so the prefetch starts over whenever playback starts or
        // stops buffering.
        LaunchedEffect(likelySelections, isOnline.value, playbackState.value.isBuffering) {
            prefetchLikelySelections(false, likelySelections, deps, isOnline, playbackState)
        }
        // Runs on first composition and again on every bump of the counter from an intent.
        LaunchedEffect(openPlayerRequestVersion) { playerExpandOnOpenRequest(isPlayerExpanded) }

        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // Offline takes precedence, so the back-online banner never shows while offline.
                when {
                    !isOnline.value -> StatusBanner("You're offline. Downloads still play.", HunterSurfaceVariant)
                    showBackOnline -> StatusBanner("Back online", HunterToggleOnDeep)
                }
                // weight(1f) gives the pages all the height left between the banner and the mini
                // player with its navigation bar.
                SharedTransitionLayout(Modifier.weight(1f).fillMaxWidth()) {
                    // An open artist replaces the tab content. The transition also runs when one
                    // artist page opens another, because the target is the artist name.
                    AnimatedContent(targetState = openArtist, label = "artist") { artist ->
                        if (artist != null) {
                            ArtistPortalView(
                                artistName = artist,
                                musicRepository = deps.musicRepository,
                                okHttpClient = deps.okHttpClient,
                                onTrackListClick = playList,
                                onArtistClick = showArtist,
                                onBack = { openArtist = null },
                                sharedTransitionScope = this@SharedTransitionLayout,
                                animatedVisibilityScope = this,
                            )
                        } else when (selectedTab.value) {
                            // The tab content shows only while no artist is open.
                            MainTab.Home -> HomeScreen(
                                homeViewModel,
                                searchViewModel,
                                onTrackClick = playList,
                                onTrackLongClick = { optionsTrack = it },
                            )
                            MainTab.Search -> SearchScreen(
                                searchViewModel,
                                onTrackListClick = playList,
                                onArtistClick = showArtist,
                                onPlayNext = playerViewModel::playNext,
                                onAddToQueue = playerViewModel::addToQueue,
                                onAddToPlaylist = addToPlaylist,
                                onDownloadTrack = playerViewModel::download,
                                onDeleteDownload = deleteDownload,
                            )
                            // Mood folders and browse queries both open a MoodFolder built by
                            // forName from the given name.
                            MainTab.Discover -> ExploreScreen(
                                exploreViewModel,
                                onTrackListClick = playList,
                                onMoodFolderOpen = { openMood = MoodFolder.forName(it) },
                                onBrowseQuery = { openMood = MoodFolder.forName(it) },
                                onArtistClick = showArtist,
                                sharedTransitionScope = this@SharedTransitionLayout,
                                animatedVisibilityScope = this,
                                onPlayNext = playerViewModel::playNext,
                                onAddToQueue = playerViewModel::addToQueue,
                                onAddToPlaylist = addToPlaylist,
                                onDownloadTrack = playerViewModel::download,
                                onDeleteDownload = deleteDownload,
                            )
                            // The Library tab is handed the whole dependency container along with
                            // the list callbacks.
                            MainTab.Library -> LibraryScreen(
                                viewModel = libraryViewModel,
                                deps = deps,
                                onTrackListClick = playList,
                                onOpenPlaylist = { id, name -> openPlaylist = id to name },
                                onOpenHistory = { showHistory = true },
                                onOpenSettings = { showSettings.value = true },
                                onPlayNext = playerViewModel::playNext,
                                onAddToQueue = playerViewModel::addToQueue,
                                onAddToPlaylist = addToPlaylist,
                                onArtistClick = showArtist,
                                onDownloadTrack = playerViewModel::download,
                            )
                        }
                    }
                    // The playlist, history and mood pages are drawn after the tab content, so
                    // they cover it, and a later one in this order covers an earlier one. Add
                    // songs closes the playlist and switches to the Search tab.
                    openPlaylist?.let { (id, name) ->
                        PlaylistDetailScreen(
                            id,
                            name,
                            deps,
                            onBack = { openPlaylist = null },
                            onTrackListClick = playList,
                            onAddSongs = {
                                openPlaylist = null
                                selectedTab.value = MainTab.Search
                            },
                        )
                    }
                    if (showHistory) {
                        // HistoryScreen reads from the local library manager and plays through the
                        // same list callback as the tabs.
                        HistoryScreen(deps.localLibraryManager, onBack = { showHistory = false }, onTrackListClick = playList)
                    }
                    openMood?.let { folder ->
                        MoodFolderScreen(
                            folder,
                            deps.musicRepository,
                            onBack = { openMood = null },
                            onTrackListClick = playList,
                            onAddToPlaylist = addToPlaylist,
                            // All of the folder's songs go into a playlist named after it.
                            onAddAllToPlaylist = { tracks ->
                                sheetScope.launch {
                                    // The playlist is looked up, or created, by the folder's
                                    // title. The toast waits until the adds return.
                                    val library = deps.localLibraryManager
                                    library.addTracksToPlaylist(library.getOrCreatePlaylist(folder.title), tracks)
                                    // Because this runs on sheetScope, the adds and the toast go
                                    // on even if the mood page closes meanwhile.
                                    Toast.makeText(this@MainActivity, "Added to ${folder.title}", Toast.LENGTH_SHORT).show()
                                }
                            },
                        )
                    }
                }
                // The mini player's taps, skips and seeks go straight to the shared
                // PlayerViewModel.
                MiniPlayerBar(
                    state = playbackState.value,
                    onOpen = { isPlayerExpanded.value = true },
                    onPlayPause = playerViewModel::togglePlayPause,
                    onPrevious = playerViewModel::skipToPrevious,
                    onNext = playerViewModel::skipToNext,
                    onSeek = playerViewModel::seekTo,
                )
                NavigationBar(containerColor = HunterSurface) {
                    // Tabs appear in MainTab's declared order. Any tap, even on the current tab,
                    // closes the artist, playlist, mood and history pages.
                    MainTab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = selectedTab.value == tab,
                            onClick = {
                                selectedTab.value = tab
                                openArtist = null
                                openPlaylist = null
                                openMood = null
                                showHistory = false
                            },
                            icon = { Icon(tab.icon, contentDescription = null) },
                            label = { Text(tab.label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = HunterNavSelected,
                                selectedTextColor = HunterNavSelected,
                                unselectedIconColor = HunterNavUnselected,
                                unselectedTextColor = HunterNavUnselected,
                                indicatorColor = HunterNavIndicator,
                            ),
                        )
                    }
                }
            }
            // Shown only while expanded and a track is current. It slides up from its full height
            // and back down when closed.
            AnimatedVisibility(
                visible = isPlayerExpanded.value && playbackState.value.currentTrack != null,
                enter = slideInVertically { it },
                exit = slideOutVertically { it },
            ) {
                // An artist tap from the player first collapses the sheet and then opens the
                // artist through showArtist.
                PlayerScreen(
                    playerViewModel,
                    deps,
                    onClose = { isPlayerExpanded.value = false },
                    onArtistClick = {
                        isPlayerExpanded.value = false
                        showArtist(it)
                    },
                    onAddToPlaylist = addToPlaylist,
                )
            }
            // Settings is drawn after the player, so it covers the player when both are open.
            if (showSettings.value) {
                MoreScreen(
                    userProfile = deps.userProfileManager,
                    localLibraryManager = deps.localLibraryManager,
                    okHttpClient = deps.okHttpClient,
                    otaManager = deps.otaManager,
                    normalizationEnabled = normalization,
                    onNormalizationChange = normalizationHandler(deps.audioFxManager),
                    onClose = { showSettings.value = false },
                    onSignedOut = signedOut,
                    closeIcon = ComposableSingletonsMainActivityKt.settingsCloseIcon,
                    onOpenProfile = { showProfile.value = true },
                )
            }
            // The profile sheet is drawn after settings, so it opens on top of them.
            if (showProfile.value) {
                UserProfileSheet(
                    deps.userProfileManager,
                    deps.localLibraryManager,
                    deps.musicRepository,
                    onDismiss = { showProfile.value = false },
                    onSignedOut = signedOut,
                )
            }
            // The options sheet is shown for the long-pressed track and stays until dismissed.
            optionsTrack?.let { track ->
                SongActionBottomSheet(
                    track = track,
                    onDismiss = { optionsTrack = null },
                    onPlayNext = { playerViewModel.playNext(track) },
                    onAddToQueue = { playerViewModel.addToQueue(track) },
                    onAddToPlaylist = { addToPlaylistTrack = track },
                    onViewArtist = { openArtist = track.artist },
                    onDownload = { playerViewModel.download(track) },
                    onDeleteDownload = { deleteDownload(track) },
                )
            }
            // The add sheet gets sheetScope, so its adds outlive the sheet itself.
            addToPlaylistTrack?.let {
                AddToPlaylistSheet(it, deps.localLibraryManager, sheetScope, onDismiss = { addToPlaylistTrack = null })
            }
        }
        // The last one composed takes back first: the player over the pages over the tabs.
        BackHandler(enabled = openArtist != null) { openArtist = null }
        // Each handler is enabled only while its page is open. Of the enabled ones, the last
        // declared handles back, so the player closes before any page.
        BackHandler(enabled = openPlaylist != null) { openPlaylist = null }
        BackHandler(enabled = showHistory) { showHistory = false }
        BackHandler(enabled = openMood != null) { openMood = null }
        // Declared last, so an expanded player takes back before any open page.
        BackHandler(enabled = isPlayerExpanded.value) { isPlayerExpanded.value = false }
    }

    /**
     * A full-width strip with centred 13 sp text on the given colour.
     */
    @Composable
    private fun StatusBanner(text: String, color: Color) {
        Text(
            text,
            color = HunterTextPrimary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().background(color).padding(vertical = 6.dp),
        )
    }

    /** Blocks the app while the server is in maintenance; the button closes the app or opens the update link. */
    @Composable
    private fun MaintenanceDialog(config: CloudAppConfig) {
        // The empty dismiss request, together with back and outside taps turned off, leaves the
        // button as the only way out.
        AlertDialog(
            onDismissRequest = {},
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
            containerColor = HunterSurface,
            title = { Text(config.maintenanceTitle, color = HunterTextPrimary) },
            text = { Text(config.maintenanceMessage, color = HunterTextSecondary) },
            confirmButton = {
                Button(
                    onClick = {
                        if (config.buttonAction == "UPDATE_LINK" && config.updateUrl.isNotBlank()) {
                            // Only the action UPDATE_LINK with a non-blank URL opens the link. The
                            // dialog stays, because maintenance is still on.
                            openLink(config.updateUrl)
                        } else {
                            // Every other action, or a blank URL, closes all of the task's
                            // activities.
                            finishAffinity()
                        }
                    },
                ) { Text(config.buttonText) }
            },
        )
    }

    /** The update prompt: a forced one can't be dismissed and offers no "Not now". */
    @Composable
    private fun UpdateDialog(config: CloudAppConfig, forced: Boolean, onDismiss: () -> Unit) {
        // The dismiss request, back and outside taps follow forced together, so a forced prompt
        // cannot be dismissed in any of these ways.
        AlertDialog(
            onDismissRequest = { if (!forced) onDismiss() },
            properties = DialogProperties(dismissOnBackPress = !forced, dismissOnClickOutside = !forced),
            containerColor = HunterSurface,
            title = { Text(config.updateTitle, color = HunterTextPrimary) },
            text = { Text(config.updateChangelog, color = HunterTextSecondary) },
            confirmButton = {
                Button(
                    onClick = {
                        OtaManager.updateInfo(config)?.let { lifecycleScope.launch { dependencies.otaManager.download(it) } }
                    },
                    content = ComposableSingletonsMainActivityKt.downloadAndInstallLabel,
                )
            },
            dismissButton = if (forced) null else {
                { TextButton(onClick = onDismiss, content = ComposableSingletonsMainActivityKt.notNowLabel) }
            },
        )
    }

    /** The downloaded update: "Install now" hands it to the system installer; a forced update has no "Later". */
    @Composable
    private fun InstallDialog(state: OtaState.ReadyToInstall, forced: Boolean) {
        // The same manager handles install and dismiss from this dialog.
        val otaManager = dependencies.otaManager
        // The dialog stays while the OTA state is ReadyToInstall. Dismissing it, when it is not
        // forced, calls the manager's dismiss.
        AlertDialog(
            onDismissRequest = { if (!forced) otaManager.dismiss() },
            properties = DialogProperties(dismissOnBackPress = !forced, dismissOnClickOutside = !forced),
            containerColor = HunterSurface,
            title = { Text(state.info.title, color = HunterTextPrimary) },
            text = { Text(state.info.changelog, color = HunterTextSecondary) },
            confirmButton = {
                Button(
                    onClick = { otaManager.install(state.file) },
                    content = ComposableSingletonsMainActivityKt.installNowLabel,
                )
            },
            dismissButton = if (forced) null else {
                { TextButton(onClick = otaManager::dismiss, content = ComposableSingletonsMainActivityKt.laterLabel) }
            },
        )
    }

    /**
     * Holds the shared intent extra and the choice of the gate's first state.
     */
    companion object {
        /** Intent extra (boolean) with which a notification asks to open the player. */
        const val EXTRA_OPEN_PLAYER = "com.fentafen.extra.OPEN_PLAYER"

        /**
         * Reads only the stored profile, with no network call.
         */
        private fun storedAccessState(profile: UserProfileManager): AccessGateState =
            if (profile.hasBanRecord) {
                // A stored ban is shown at once with the stored message, email, time and support
                // link.
                AccessGateState.Banned(
                    BanNotice(profile.banMessage, profile.bannedEmail, profile.banBannedAt, profile.banSupportUrl),
                )
            } else {
                // Without a ban record the gate starts as Checking, never as Allowed or
                // NeedsLogin, so every start goes through the gate check.
                AccessGateState.Checking
            }
    }
}
