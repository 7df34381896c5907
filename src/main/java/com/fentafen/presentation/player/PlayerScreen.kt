/*
 * Builds the expanded player and its panels from PlayerViewModel flows. PlayerScreen collects
 * playback, lyrics, sleep-timer and download state, and remembers which sheet is open and whether
 * the lyrics page shows. It places the now-playing deck alone, or beside CalmLyricsColumn on
 * windows at least 900dp wide with a track loaded. The sheets and dialogs below it collect the
 * view model's and audio effects manager's flows themselves and call straight back into them.
 * Sheets switch through the onOpen and dismiss lambdas. CalmLyricsColumn samples the player
 * position every 80ms to pick the active line, follows it by scrolling and, with its switch on,
 * fills in translations line by line.
 */
package com.fentafen.presentation.player

import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.AppDependencies
import com.fentafen.core.audio.AudioVocalMode
import com.fentafen.core.audio.EqPreset
import com.fentafen.data.local.LyricsTranslationPrefs
import com.fentafen.data.lyrics.GlobalLyricTiming
import com.fentafen.data.lyrics.hasLineTiming
import com.fentafen.data.player.PlaybackState
import com.fentafen.data.translation.lyricsTranslationFingerprint
import com.fentafen.domain.model.LyricLine
import com.fentafen.domain.model.Track
import com.fentafen.presentation.lyrics.LyricsScreen
import com.fentafen.presentation.lyrics.loadLyricTranslations
import com.fentafen.presentation.lyrics.translateLyricText
import com.fentafen.presentation.party.ListeningPartyDialog
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterBackground
import com.fentafen.theme.HunterSurface
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import com.fentafen.data.translation.loadLyricTranslations as runLyricTranslations

/** Windows at least this wide show a lyrics column beside the player. */
private val LYRICS_COLUMN_MIN_WIDTH = 900.dp

/**
 * Offered playback rates. A chip is marked selected only when the view model's speed equals one of
 * these floats exactly.
 */
private val SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
/**
 * Sleep durations in minutes, each passed unchanged to startSleepTimer.
 */
private val SLEEP_MINUTES = listOf(5, 10, 15, 30, 45, 60, 90)

/**
 * The expanded player: the now-playing deck, the full lyrics page, and the sheets of
 * [PlayerSheet] (options, queue, sound, sleep timer, equalizer, listening party). Queue and
 * download messages show along the bottom.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(
    viewModel: PlayerViewModel,
    dependencies: AppDependencies,
    onClose: () -> Unit,
    onArtistClick: (String) -> Unit = {},
    onAddToPlaylist: (Track) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The State object itself is kept, not just its value, so QueueSheet and CalmLyricsColumn can
    // read the latest playback inside their own scopes.
    val playerState = viewModel.playbackState.collectAsState()
    // Reading the value here makes PlayerScreen recompose on every playback change, which
    // refreshes the deck and the notice.
    val state = playbackStateOf(playerState)
    val lyrics by viewModel.lyrics.collectAsState()
    val sleepTimerText by viewModel.sleepTimerText.collectAsState()
    val downloadMessage by viewModel.downloadMessage.collectAsState()
    // One sheet or dialog at a time, with NONE meaning none. These flags use plain remember, so
    // they reset if the activity is recreated.
    var sheet by remember { mutableStateOf(PlayerSheet.NONE) }
    var showLyricsPage by remember { mutableStateOf(false) }
    var inlineLyricsVisible by remember { mutableStateOf(false) }
    val song = state.currentTrack

    // While the lyrics page is open, back closes only the page. With it closed, back falls through
    // to whichever handler sits below.
    BackHandler(enabled = showLyricsPage) { showLyricsPage = false }

    BoxWithConstraints(modifier = modifier.fillMaxSize().background(HunterBackground).testTag("player-screen")) {
        // A lambda so the same deck can be placed with a weight in the wide Row or full-size on
        // its own. The remembered callback objects keep one instance per view model across
        // recompositions.
        val deck: @Composable (Modifier) -> Unit = { deckModifier ->
            NowPlayingContent(
                state = state,
                onClose = onClose,
                onOptions = { sheet = PlayerSheet.OPTIONS },
                onPlayPause = remember(viewModel) { TogglePlayPauseFunction(viewModel) },
                onPrevious = remember(viewModel) { SkipToPreviousFunction(viewModel) },
                onNext = remember(viewModel) { SkipToNextFunction(viewModel) },
                onShuffle = viewModel::toggleShuffle,
                onRepeat = viewModel::cycleRepeatMode,
                onSeek = remember(viewModel) { SeekToFunction(viewModel) },
                onLike = viewModel::toggleLike,
                onArtist = { song?.let { onArtistClick(it.artist) } },
                onLyrics = { showLyricsPage = true },
                onSound = { sheet = PlayerSheet.SOUND },
                onQueue = { sheet = PlayerSheet.QUEUE },
                sleepTimerText = sleepTimerText,
                lyrics = lyrics,
                inlineLyricsVisible = inlineLyricsVisible,
                onToggleInlineLyrics = { inlineLyricsVisible = !inlineLyricsVisible },
                lyricPositionMs = viewModel::currentPositionMs,
                lyricOffsetMs = GlobalLyricTiming.offsetFor(song?.id),
                onSeekLyric = remember(viewModel) { LyricSeekToFunction(viewModel) },
                modifier = deckModifier,
            )
        }
        // The wide layout also needs a track; without one the deck fills the screen. Example: a
        // 1000dp window with a song splits 600dp for the deck and 400dp for lyrics.
        if (maxWidth >= LYRICS_COLUMN_MIN_WIDTH && song != null) {
            Row(modifier = Modifier.fillMaxSize()) {
                deck(Modifier.weight(0.6f))
                CalmLyricsColumn(viewModel, dependencies, song, lyrics, playerState, Modifier.weight(0.4f).fillMaxHeight())
            }
        } else {
            deck(Modifier.fillMaxSize())
        }

        // Only one message shows at a time: a queue message wins over an error, and an error wins
        // over a download message.
        val notice = state.queueMessage ?: state.error ?: downloadMessage
        if (notice != null) {
            Text(
                notice,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 24.dp, start = 24.dp, end = 24.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(HunterSurface)
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .testTag("player-notice"),
                color = HunterTextPrimary,
                fontSize = 13.sp,
            )
        }

        // Drawn last in the box, so the lyrics page covers the deck and the notice.
        if (showLyricsPage) {
            LyricsScreen(viewModel, dependencies, onClose = { showLyricsPage = false })
        }
    }

    // Every dismiss resets to NONE. OptionsSheet's onOpen replaces the open sheet with another one
    // directly, without closing first.
    val dismiss = { sheet = PlayerSheet.NONE }
    when (sheet) {
        PlayerSheet.NONE -> Unit
        PlayerSheet.OPTIONS -> ModalBottomSheet(onDismissRequest = dismiss, containerColor = HunterSurface) {
            OptionsSheet(viewModel, song, onArtistClick, onAddToPlaylist, onOpen = { sheet = it }, onDone = dismiss)
        }
        PlayerSheet.QUEUE -> ModalBottomSheet(onDismissRequest = dismiss, containerColor = HunterSurface) {
            QueueSheet(viewModel, playerState)
        }
        PlayerSheet.SOUND -> ModalBottomSheet(onDismissRequest = dismiss, containerColor = HunterSurface) {
            SoundSheet(viewModel, onEqualizer = { sheet = PlayerSheet.EQUALIZER })
        }
        PlayerSheet.EQUALIZER -> ModalBottomSheet(onDismissRequest = dismiss, containerColor = HunterSurface) {
            EqualizerSheet(viewModel)
        }
        // The sleep timer and the listening party are dialogs rather than bottom sheets, but they
        // share the same dismiss.
        PlayerSheet.SLEEP -> SleepTimerDialog(viewModel, sleepTimerText, onDismiss = dismiss)
        PlayerSheet.PARTY -> ListeningPartyDialog(playerManager = dependencies.musicPlayerManager, onDismiss = dismiss)
    }
}

/** Reads the playback state held by the player screen. */
internal fun playbackStateOf(state: State<PlaybackState>): PlaybackState = state.value

/**
 * The options sheet. Track rows appear only when a song is loaded, and each track action closes
 * the sheet after firing. The sleep, equalizer and party rows switch to another panel instead.
 */
@Composable
private fun OptionsSheet(
    viewModel: PlayerViewModel,
    song: Track?,
    onArtistClick: (String) -> Unit,
    onAddToPlaylist: (Track) -> Unit,
    onOpen: (PlayerSheet) -> Unit,
    onDone: () -> Unit,
) {
    // Only the label reflects that radio is starting; tapping the row again still calls
    // startTasteRadio and closes the sheet.
    val radioStarting by viewModel.tasteRadioStarting.collectAsState()
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
        Text(
            song?.title ?: "Player options",
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            color = HunterTextPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
        if (song != null) {
            OptionRow(Icons.Filled.Radio, if (radioStarting) "Starting taste radio…" else "Start taste radio") {
                viewModel.startTasteRadio(song)
                onDone()
            }
            // Download is offered only for tracks not already marked as downloaded.
            if (!song.isDownloaded) {
                OptionRow(Icons.Filled.Download, "Download") {
                    viewModel.download(song)
                    onDone()
                }
            }
            OptionRow(Icons.AutoMirrored.Filled.PlaylistAdd, "Add to playlist") {
                onAddToPlaylist(song)
                onDone()
            }
            OptionRow(Icons.Filled.Person, "Go to ${song.artist}") {
                onArtistClick(song.artist)
                onDone()
            }
        }
        // These rows call onOpen without onDone, because replacing the sheet value already closes
        // this sheet.
        OptionRow(Icons.Filled.Bedtime, "Sleep timer") { onOpen(PlayerSheet.SLEEP) }
        OptionRow(Icons.Filled.Equalizer, "Equalizer") { onOpen(PlayerSheet.EQUALIZER) }
        OptionRow(Icons.Filled.Groups, "Listen together") { onOpen(PlayerSheet.PARTY) }
    }
}

/**
 * A full-width tappable row. The icon has no content description, so the label alone is announced.
 */
@Composable
private fun OptionRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = HunterTextSecondary, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(16.dp))
        Text(label, color = HunterTextPrimary, fontSize = 15.sp)
    }
}

/**
 * Lists the queue, opening scrolled to the current item. Keys join track id and index, so the same
 * track queued twice still gets distinct keys.
 */
@Composable
private fun QueueSheet(viewModel: PlayerViewModel, playerState: State<PlaybackState>) {
    val queue = playbackStateOf(playerState).queue
    // queueIndex can be negative when nothing is current, so it is clamped to 0. The initial index
    // applies only when this list state is first created.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = playbackStateOf(playerState).queueIndex.coerceAtLeast(0))
    Column(modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp).padding(horizontal = 12.dp)) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Up next", modifier = Modifier.weight(1f), color = HunterTextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            TextButton(
                onClick = remember(viewModel) { ClearQueueAfterCurrentAction(viewModel) },
                content = ComposableSingletonsPlayerScreenKt.clearUpcomingLabel,
            )
        }
        val content = PlayerQueueItemContent(queue, viewModel, playerState)
        LazyColumn(state = listState, modifier = Modifier.testTag("queue-list"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // An empty queue shows a single prompt item and no rows, since count is then 0.
            if (queue.isEmpty()) {
                item(content = ComposableSingletonsPlayerScreenKt.emptyQueuePrompt)
            }
            items(
                count = queue.size,
                key = ItemKeyFunction({ index, track -> "${(track as Track).id}#$index" }, queue),
                contentType = ItemContentTypeFunction(queue),
            ) { index -> content(this, index) }
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Speed chips, vocal-mode chips and a normalization switch, each writing straight through to the
 * view model or the audio effects manager. Selection always reflects the collected flows, not
 * local state.
 */
@Composable
private fun SoundSheet(viewModel: PlayerViewModel, onEqualizer: () -> Unit) {
    val speed by viewModel.playbackSpeed.collectAsState()
    val vocalMode by viewModel.vocalMode.collectAsState()
    val normalization by viewModel.audioFxManager.normalizationEnabled.collectAsState()
    val setSpeed = remember(viewModel) { SetPlaybackSpeedFunction(viewModel) }
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 24.dp)) {
        Text("Sound", color = HunterTextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text("Speed", color = HunterTextSecondary, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(vertical = 8.dp)) {
            // Chip labels use the float's own text, so 1f reads "1.0x" and 1.25f reads "1.25x".
            SPEEDS.forEach { option ->
                Chip(label = "${option}x", selected = option == speed) { setSpeed(option) }
            }
        }
        Text("Vocals", color = HunterTextSecondary, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(vertical = 8.dp)) {
            Chip("Normal", vocalMode == AudioVocalMode.NORMAL) { viewModel.setVocalMode(AudioVocalMode.NORMAL) }
            Chip("Karaoke", vocalMode == AudioVocalMode.INSTRUMENTAL_ONLY) { viewModel.setVocalMode(AudioVocalMode.INSTRUMENTAL_ONLY) }
            Chip("Vocals only", vocalMode == AudioVocalMode.VOCAL_ONLY) { viewModel.setVocalMode(AudioVocalMode.VOCAL_ONLY) }
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Volume normalization", color = HunterTextPrimary, fontSize = 15.sp)
                Text("Lifts quiet songs", color = HunterTextHint, fontSize = 12.sp)
            }
            Switch(checked = normalization, onCheckedChange = viewModel.audioFxManager::setNormalization)
        }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onEqualizer, content = ComposableSingletonsPlayerScreenKt.equalizerButtonContent)
    }
}

/**
 * A pill toggle. selected only changes its colors, and tapping an already selected chip still
 * fires onClick.
 */
@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) HunterAccent.copy(alpha = 0.3f) else Color.White.copy(alpha = 0.05f))
            .border(1.dp, if (selected) HunterAccent else Color.White.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp)
    ) {
        Text(label, fontSize = 12.sp, color = if (selected) HunterTextPrimary else HunterTextSecondary)
    }
}

/**
 * Levels are kept in hundredths and shown divided by 100. Example: a stored 300 shows as +3, and
 * dragging to -1.5 stores -150 through setBandLevel.
 */
@Composable
private fun EqualizerSheet(viewModel: PlayerViewModel) {
    val fx = viewModel.audioFxManager
    val enabledState = fx.enabled.collectAsState()
    val selectedPresetState = fx.selectedPreset.collectAsState()
    val bandLevels by fx.bandLevels.collectAsState()
    val bassBoost by fx.bassBoost.collectAsState()
    val presets: List<EqPreset> = fx.presets
    // The manager's integer bounds are converted the same way; for example -1500..1500 becomes
    // -15f..15f.
    val range = fx.bandLevelRange.first / 100f..fx.bandLevelRange.last / 100f
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Equalizer & bass", modifier = Modifier.weight(1f), color = HunterTextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Switch(checked = enabledState.value, onCheckedChange = fx::setEnabled)
        }
        Spacer(Modifier.height(8.dp))
        val presetItem = EqualizerSheetItemContent(presets, fx, selectedPresetState, enabledState)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                count = presets.size,
                key = EqualizerSheetItemKey({ (it as EqPreset).name }, presets),
                contentType = EqualizerSheetContentType(NullContentType, presets),
            ) { index -> presetItem(this, index) }
        }
        Spacer(Modifier.height(16.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // One vertical slider per band frequency. From 1000 Hz up the label is given in
            // thousands with a "k" suffix.
            fx.bandFrequencies.forEachIndexed { band, hz ->
                VerticalEqualizerSlider(
                    value = bandLevels[band] / 100f,
                    onValueChange = { db -> fx.setBandLevel(band, (db * 100).toInt()) },
                    valueRange = range,
                    enabled = enabledState.value,
                    label = if (hz >= 1_000) "${hz / 1_000}k" else "$hz",
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Text("Bass boost", color = HunterTextSecondary, fontSize = 13.sp)
        // Bass boost spans 0 to 1000 and is cut to an integer on every change before reaching the
        // manager.
        Slider(
            value = bassBoost.toFloat(),
            onValueChange = { fx.setBassBoost(it.toInt()) },
            valueRange = 0f..1_000f,
            enabled = enabledState.value,
        )
        // Reset is handed straight to the effects manager.
        TextButton(onClick = fx::reset, content = ComposableSingletonsPlayerScreenKt.resetLabel)
    }
}

/** A band slider: drag or tap along its height; the top is the loudest. */
@Composable
private fun VerticalEqualizerSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    enabled: Boolean,
    label: String,
) {
    // Set by the drag handler and read inside drawBehind, so the thumb grows while a drag is in
    // progress.
    val isDragging = remember { mutableStateOf(false) }
    val rangeSpan = valueRange.endInclusive - valueRange.start
    // The handlers are rebuilt when enabled, range or callback change. pointerInput is keyed on
    // the same values plus the handler, so its gesture loop restarts with the new one.
    val dragHandler = remember(enabled, valueRange, onValueChange) {
        VerticalEqualizerSliderDragHandler(enabled, isDragging, valueRange, rangeSpan, onValueChange)
    }
    val tapHandler = remember(enabled, valueRange, onValueChange) {
        VerticalEqualizerSliderTapHandler(enabled, valueRange, rangeSpan, onValueChange)
    }
    // Position along the track: 0 at the bottom, 1 at the top. Example: -3 in -15..15 gives (−3 +
    // 15) / 30 = 0.4.
    val fraction = ((value - valueRange.start) / rangeSpan).coerceIn(0f, 1f)
    val activeColor = if (enabled) HunterAccent else HunterTextHint
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // A signed whole number, so 2.6 prints "+3" and 0 prints "+0". Locale.ROOT keeps the
        // digits and sign the same in every locale.
        Text(String.format(Locale.ROOT, "%+.0f", value), color = HunterTextSecondary, fontSize = 11.sp)
        Box(
            modifier = Modifier
                .width(36.dp)
                .height(150.dp)
                .pointerInput(enabled, valueRange, dragHandler, block = dragHandler)
                .pointerInput(enabled, valueRange, tapHandler, block = tapHandler)
                .drawBehind {
                    val trackWidth = 4.dp.toPx()
                    val x = (size.width - trackWidth) / 2f
                    drawRoundRect(Color.White.copy(alpha = 0.12f), Offset(x, 0f), Size(trackWidth, size.height), CornerRadius(trackWidth))
                    // The fill runs from the vertical middle to the thumb, upward above the middle
                    // and downward below it; minOf picks its top edge. Example: on a track 150px
                    // tall, fraction 0.8 puts y at 30, so the bar spans 30 to 75.
                    val middle = size.height / 2f
                    val y = size.height * (1f - fraction)
                    drawRoundRect(activeColor, Offset(x, minOf(y, middle)), Size(trackWidth, kotlin.math.abs(middle - y)), CornerRadius(trackWidth))
                    // The thumb sits at the same y as the end of the fill.
                    drawCircle(activeColor, radius = if (isDragging.value) 10.dp.toPx() else 8.dp.toPx(), center = Offset(size.width / 2f, y))
                }
        )
        Text(label, color = HunterTextHint, fontSize = 11.sp)
    }
}

/**
 * Lists the sleep durations, where picking one starts the timer and closes the dialog. The
 * remaining-time line and the Cancel button appear only while sleepTimerText is non-null.
 */
@Composable
private fun SleepTimerDialog(viewModel: PlayerViewModel, sleepTimerText: String?, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = HunterSurface,
        title = ComposableSingletonsPlayerScreenKt.sleepTimerTitle,
        text = {
            Column {
                if (sleepTimerText != null) {
                    Text("Pausing in $sleepTimerText", color = HunterAccent, fontSize = 14.sp)
                    Spacer(Modifier.height(8.dp))
                }
                SLEEP_MINUTES.forEach { minutes ->
                    Text(
                        "$minutes minutes",
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                viewModel.startSleepTimer(minutes)
                                onDismiss()
                            }
                            .padding(vertical = 10.dp),
                        color = HunterTextPrimary,
                        fontSize = 15.sp,
                    )
                }
            }
        },
        confirmButton = {
            if (sleepTimerText != null) {
                TextButton(
                    onClick = {
                        viewModel.cancelSleepTimer()
                        onDismiss()
                    },
                    content = ComposableSingletonsPlayerScreenKt.cancelLabel,
                )
            }
        },
    )
}

/**
 * The lyrics column of wide windows: calm rows that follow the song, a tap seeks, a long press
 * offers the line as a lyric card, and the translate switch adds translations.
 */
@Composable
private fun CalmLyricsColumn(
    viewModel: PlayerViewModel,
    dependencies: AppDependencies,
    song: Track,
    lyrics: List<LyricLine>,
    playerState: State<PlaybackState>,
    modifier: Modifier,
) {
    // Both are captured for work that runs outside composition: the translation prefs and the
    // share coroutine.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The position is sampled every 80ms rather than observed, so the highlight can trail playback
    // by up to one interval. The loop restarts when the song id changes.
    val positionState = remember { mutableLongStateOf(viewModel.currentPositionMs()) }
    LaunchedEffect(song.id) {
        while (isActive) {
            positionState.longValue = viewModel.currentPositionMs()
            delay(80L)
        }
    }
    // The song's timing offset is added to the sampled position before matching lines. Example:
    // position 10,000 ms with offset 250 looks up the line for 10,250 ms.
    val totalOffset = GlobalLyricTiming.offsetFor(song.id)
    val isSyncedLyrics = remember(lyrics) { hasLineTiming(lyrics) }
    // derivedStateOf notifies readers only when the computed index changes, not on every 80ms
    // sample. The remember keys rebuild it when the lyrics or the offset change.
    val activeIndex = remember(lyrics, totalOffset) {
        derivedStateOf { activeLyricIndex(lyrics, positionState.longValue + totalOffset) }
    }
    // Keyed on song id, so a picked line and an open card are cleared when the track changes. -1
    // means no line is picked.
    val selectedLineIndex = remember(song.id) { mutableIntStateOf(-1) }
    val showStoryCard = remember(song.id) { mutableStateOf(false) }
    // Translations are stored by line index and discarded whenever the lyrics list changes.
    val translations = remember(lyrics) { mutableStateMapOf<Int, String>() }
    var translate by remember { mutableStateOf(false) }
    val translationSource = remember { mutableStateOf<String?>(null) }
    // 0 means never touched. Uptime minus 0 is then far past 3 seconds, so following is not held
    // back at the start.
    val lastInteractionMs = remember { mutableLongStateOf(0L) }
    val listState = rememberLazyListState()

    // Follows the sung line unless the column was touched in the last 3 seconds.
    LaunchedEffect(activeIndex.value) {
        // Scrolls to the line before the active one, so the previous line stays in view; target 0
        // scrolls to the top. A negative index, before the first timed line, leaves the list where
        // it is.
        val target = getActiveIndex(activeIndex)
        if (target < 0 || SystemClock.uptimeMillis() - lastInteractionMs.longValue < 3_000L) return@LaunchedEffect
        listState.animateScrollToItem((target - 1).coerceAtLeast(0))
    }
    // A change of lyrics, switch or song cancels any run in progress and starts again. With the
    // switch off or no lyrics, the new run returns at once.
    LaunchedEffect(lyrics, translate, song.id) {
        if (!translate || lyrics.isEmpty()) return@LaunchedEffect
        val language = Locale.getDefault().language
        val prefs = LyricsTranslationPrefs(context)
        val keyBase = lyricsTranslationFingerprint(song.id, lyrics)
        // Translation starts at the line being sung. Each finished line is written into the map as
        // it arrives, so translations appear one by one.
        runLyricTranslations(
            lyrics = lyrics,
            startIndex = activeIndex.value.coerceAtLeast(0),
            cached = { index -> CachedTranslationAction(prefs, language, keyBase, index).load() },
            community = { loadLyricTranslations(song, dependencies, lyrics, language) },
            translate = { text -> translateLyricText(dependencies, language, translationSource, text) },
            save = { index, text -> SaveTranslationAction(prefs, language, keyBase, index, text).save() },
            onLine = { index, text -> translations[index] = text },
        )
    }

    Column(modifier = modifier.background(HunterSurface.copy(alpha = 0.6f)).padding(12.dp).testTag("calm-lyrics")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Lyrics", modifier = Modifier.weight(1f), color = HunterTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("Translate", color = HunterTextSecondary, fontSize = 12.sp)
            // Turning the switch off also clears the shown translations; turning it on again
            // reloads them through the effect above.
            Switch(checked = translate, onCheckedChange = { translate = it; if (!it) translations.clear() })
        }
        val content = LyricsItemContent(
            items = lyrics,
            lyrics = lyrics,
            positionState = positionState,
            totalOffset = totalOffset,
            translations = translations,
            isSyncedLyrics = isSyncedLyrics,
            onLyricClick = remember(viewModel) { LyricSeekToFunction(viewModel) },
            selectedLineIndex = selectedLineIndex,
            showStoryCard = showStoryCard,
            activeIndex = activeIndex,
        )
        // LastInteractionHandler receives lastInteractionMs, the timestamp the follow effect
        // compares against its 3-second window.
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).pointerInput(Unit, LastInteractionHandler(lastInteractionMs)),
        ) {
            // Keys join index and timestamp, so repeated lines or equal timestamps still yield
            // distinct keys.
            items(
                count = lyrics.size,
                key = ItemKeyLambda({ index, line -> "$index:${line.timestampMs}" }, lyrics),
                contentType = ItemContentTypeLambda(lyrics),
            ) { index -> with(content) { Content(index) } }
        }
        // The column carries its own previous, play/pause and next buttons, reading the same
        // playback state as the deck.
        val state = playbackStateOf(playerState)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = remember(viewModel) { SkipToPreviousFunction(viewModel) }, content = ComposableSingletonsPlayerScreenKt.previousIcon)
            IconButton(onClick = remember(viewModel) { TogglePlayPauseFunction(viewModel) }) {
                Icon(
                    if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    if (state.isPlaying) "Pause" else "Play",
                    tint = HunterTextPrimary,
                    modifier = Modifier.size(30.dp),
                )
            }
            IconButton(onClick = remember(viewModel) { SkipToNextFunction(viewModel) }, content = ComposableSingletonsPlayerScreenKt.nextIcon)
        }
    }

    // getOrNull yields null for -1 or for an index beyond a changed list, and the card then stays
    // hidden.
    val selected = lyrics.getOrNull(selectedLineIndex.intValue)
    if (showStoryCard.value && selected != null) {
        // The picked line's words are copied into state when the card opens, and this state is
        // what the share call receives.
        val activeLine = remember(selected) { mutableStateOf(selected.words) }
        AlertDialog(
            onDismissRequest = { setShowStoryCard(showStoryCard, false) },
            title = { Text("Lyric card") },
            text = { Text(activeLine.value, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
            confirmButton = {
                TextButton(onClick = {
                    setShowStoryCard(showStoryCard, false)
                    scope.launch {
                        // The share runs in this column's coroutine scope after the dialog has
                        // closed. Any message it reports is shown as a short toast.
                        shareActiveLyric(context, song, { message -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }, activeLine)
                    }
                }) { Text("Share card") }
            },
            dismissButton = { TextButton(onClick = { setShowStoryCard(showStoryCard, false) }) { Text("Close") } },
        )
    }
}
