/*
 * Builds the full lyrics page and drives its timing. A loop polls the player position every 60 ms
 * into one long state; the active line is derived from that position plus the track's offset, and
 * the auto-scroll effect, the rows and the seek bar all read these. The share button and the rows
 * work on a shared set of selected line indices and a dialog flag; the dialog lists the chosen
 * lines in lyric order and shares them as a card. Turning translation on starts a loader that
 * fills a map from line index to translated text, which the rows read, and a new lyrics list
 * starts a new empty map.
 */
package com.fentafen.presentation.lyrics

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.AppDependencies
import com.fentafen.data.local.LyricsTranslationPrefs
import com.fentafen.data.lyrics.GlobalLyricTiming
import com.fentafen.data.lyrics.hasLineTiming
import com.fentafen.data.translation.lyricsTranslationFingerprint
import com.fentafen.domain.model.LyricLine
import com.fentafen.presentation.player.PlayerViewModel
import com.fentafen.presentation.player.WaveformSeekBar
import com.fentafen.presentation.player.activeLyricIndex
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary
import com.fentafen.theme.rememberTrackGlowColor
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import com.fentafen.data.translation.loadLyricTranslations as runLyricTranslations

/** How long a touch on the list holds off the automatic scroll to the sung line. */
private const val USER_SCROLL_HOLD_MS = 3_000L

/**
 * The full lyrics page of the playing song over its aurora backdrop: lines follow the song (with
 * the server's timing offset for it), a tap seeks, a long press picks lines for a shareable story
 * card, and the translate button adds each line's translation in the device language.
 */
@Composable
fun LyricsScreen(
    viewModel: PlayerViewModel,
    dependencies: AppDependencies,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by viewModel.playbackState.collectAsState()
    val lyrics by viewModel.lyrics.collectAsState()
    val loading by viewModel.lyricsLoading.collectAsState()
    // Collected so that a change in any server offset recomposes the screen; the offset for this
    // song is then read through offsetFor below.
    val offsets by GlobalLyricTiming.offsetsState.collectAsState()
    val song = state.currentTrack
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()

    // Keyed on the song and the offsets map, so the offset is read again when either changes; a
    // null song id is passed through as it is.
    val totalOffset = remember(song?.id, offsets) { GlobalLyricTiming.offsetFor(song?.id) }
    // Seeded from the player so the first frame does not start at zero; the polling loop below is
    // its only writer.
    val positionState = remember { mutableLongStateOf(viewModel.currentPositionMs()) }
    // Restarts on a song change and is cancelled when the screen leaves composition, so only one
    // polling loop runs at a time.
    LaunchedEffect(song?.id) {
        while (isActive) {
            positionState.longValue = viewModel.currentPositionMs()
            delay(60L)
        }
    }
    // Computed once per lyrics list; when false the active index is always -1, so no line is
    // highlighted or scrolled to.
    val isSyncedLyrics = remember(lyrics) { hasLineTiming(lyrics) }
    // derivedStateOf notifies readers only when the index itself changes, not on every 60 ms
    // position tick, so the scroll effect below reruns once per line.
    val activeIndex = remember(lyrics, isSyncedLyrics, totalOffset) {
        derivedStateOf {
            if (isSyncedLyrics) activeLyricIndex(lyrics, positionState.longValue + totalOffset) else -1
        }
    }
    // Selection and the dialog flag reset on a song change, so stored indices never point into
    // another song's lines.
    val selectedLineIndices = remember(song?.id) { mutableStateOf(emptySet<Int>()) }
    val showStoryCardDialog = remember(song?.id) { mutableStateOf(false) }
    // A new empty map for each lyrics list, so translations stored by index never outlive the
    // lines they were made for.
    val translations = remember(lyrics) { mutableStateMapOf<Int, String>() }
    // Null means translation is off; a language code here starts the loader effect below.
    var activeTargetLang by remember { mutableStateOf<String?>(null) }
    val translationSource = remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    // Written by the list's touch tracker and compared with the wall clock; 0 means no touch yet,
    // so the first auto-scroll is never held back.
    val lastUserInteractionMs = remember { mutableLongStateOf(0L) }
    val accent = readableLyricAccent(rememberTrackGlowColor(song?.albumArtUrl))

    // Keeps the sung line near the top, one line of context above it, unless the user is reading
    // elsewhere. Item 0 is the top spacer, so line i is item i + 1.
    LaunchedEffect(activeIndex.value) {
        val target = activeIndex.value
        // -1 means the lyrics are unsynced or no line is active, so nothing scrolls.
        if (target < 0) return@LaunchedEffect
        // A touch within the last 3 000 ms skips this scroll, e.g. a touch at 10 000 and a new
        // line at 11 500; the skipped scroll is not retried until the index changes again.
        if (System.currentTimeMillis() - lastUserInteractionMs.longValue < USER_SCROLL_HOLD_MS) return@LaunchedEffect
        // The scroll runs in a child coroutine, so it is cancelled with this effect when the next
        // line becomes active.
        launch(block = ScrollToLyricItem(listState, target))
    }

    // Translations start at the sung line; cached lines come first, then the community ones,
    // then the translator line by line.
    LaunchedEffect(lyrics, activeTargetLang, song?.id) {
        // A missing language or song, or empty lyrics, ends the effect; turning translation off
        // cancels a running load through the key change.
        val language = activeTargetLang ?: return@LaunchedEffect
        val track = song ?: return@LaunchedEffect
        if (lyrics.isEmpty()) return@LaunchedEffect
        val prefs = LyricsTranslationPrefs(context)
        // Built from the track id and the lyrics and used for both cache reads and saves, so the
        // two always share one key.
        val translationKey = lyricsTranslationFingerprint(track.id, lyrics)
        runLyricTranslations(
            lyrics = lyrics,
            startIndex = activeIndex.value.coerceAtLeast(0),
            cached = { index -> loadCachedTranslation(prefs, language, translationKey, index) },
            community = { loadLyricTranslations(track, dependencies, lyrics, language) },
            translate = { text -> translateLyricText(dependencies, language, translationSource, text) },
            save = { index, text -> saveLyricTranslation(prefs, language, translationKey, index, text) },
            onLine = { index, text -> translations[index] = text },
        )
    }

    // The backdrop moves only while the song is playing.
    LyricsAuroraBackdrop(
        artworkUrl = song?.albumArtUrl,
        modifier = modifier.testTag("lyrics-page"),
        accent = accent,
        spinning = state.isPlaying,
    ) {
        // safeDrawingPadding keeps the header and the controls clear of the system bars and
        // cutouts.
        Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose) {
                    Icon(Icons.Filled.KeyboardArrowDown, "Close lyrics", tint = HunterTextPrimary)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        song?.title.orEmpty(), color = HunterTextPrimary, fontSize = 16.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        song?.artist.orEmpty(), color = HunterTextSecondary, fontSize = 13.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                // Toggles between off and the device language, which is read at the moment of the
                // tap.
                IconButton(
                    onClick = {
                        activeTargetLang = if (activeTargetLang == null) Locale.getDefault().language else null
                    },
                    enabled = lyrics.isNotEmpty(),
                ) {
                    Icon(
                        Icons.Filled.Translate,
                        if (activeTargetLang == null) "Translate lyrics" else "Hide translation",
                        tint = if (activeTargetLang == null) HunterTextSecondary else accent,
                    )
                }
                // Shares the sung line (or the first one) as a story card.
                IconButton(
                    onClick = SelectLineAndShowDialog(activeIndex.value.coerceAtLeast(0), selectedLineIndices, showStoryCardDialog),
                    enabled = lyrics.isNotEmpty(),
                ) {
                    Icon(Icons.Filled.Share, "Share lyrics", tint = HunterTextSecondary)
                }
            }

            // weight(1f) gives the list all the height left between the header and the controls.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                when {
                    // The spinner shows only while loading with no lines at all; lines already
                    // present stay visible during a load.
                    loading && lyrics.isEmpty() -> Column(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(26.dp), color = accent, strokeWidth = 2.dp)
                        Spacer(Modifier.height(10.dp))
                        Text("Finding the words…", color = HunterTextSecondary, fontSize = 13.sp)
                    }
                    // Not loading and still empty means no lyrics were found.
                    lyrics.isEmpty() -> Text(
                        "No lyrics for this song yet",
                        modifier = Modifier.align(Alignment.Center),
                        color = HunterTextSecondary,
                        fontSize = 14.sp,
                    )
                    else -> {
                        // Built on each composition of this branch and called for each row below
                        // with the list scope and the row index.
                        val item = SyncedLyricsItem(
                            items = lyrics,
                            haptic = haptic,
                            onLyricClick = { line -> viewModel.seekTo(line.timestampMs) },
                            totalOffset = totalOffset,
                            isPlaying = state.isPlaying,
                            isSyncedLyrics = isSyncedLyrics,
                            selectedLineIndices = selectedLineIndices,
                            showStoryCardDialog = showStoryCardDialog,
                            activeIndex = activeIndex,
                            lyrics = lyrics,
                            positionState = positionState,
                            accent = accent,
                            translations = translations,
                            activeTargetLang = activeTargetLang,
                        )
                        // The tracker records touch times into lastUserInteractionMs; its Unit key
                        // keeps it running for as long as the list is shown.
                        LazyColumn(
                            state = listState,
                            modifier = Modifier
                                .fillMaxSize()
                                .pointerInput(Unit, LastInteractionTracker(lastUserInteractionMs))
                                .testTag("lyrics-list"),
                        ) {
                            item { Spacer(Modifier.height(24.dp)) }
                            // Keys join index and timestamp, so two equal lines stay distinct and
                            // every key is unique within one list.
                            items(
                                count = lyrics.size,
                                key = LyricItemKey(::lyricItemKey, lyrics),
                                contentType = LyricItemContentType(lyrics),
                            ) { index -> item(this, index) }
                            // The tall bottom spacer lets the last lines scroll up to the top of
                            // the list like the others.
                            item { Spacer(Modifier.height(220.dp)) }
                        }
                    }
                }
            }

            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                // Reads the same polled position as the rows, so the bar and the highlight move
                // together; a seek goes straight to the player.
                WaveformSeekBar(
                    currentMs = positionState.longValue,
                    durationMs = state.durationMs,
                    isBuffering = state.isBuffering,
                    activeColor = accent,
                    seed = song?.id.orEmpty(),
                    onSeek = viewModel::seekTo,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = viewModel::skipToPrevious) {
                        Icon(Icons.Filled.SkipPrevious, "Previous", tint = HunterTextPrimary, modifier = Modifier.size(32.dp))
                    }
                    IconButton(onClick = viewModel::togglePlayPause, modifier = Modifier.size(56.dp)) {
                        Icon(
                            if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            if (state.isPlaying) "Pause" else "Play",
                            tint = HunterTextPrimary,
                            modifier = Modifier.size(40.dp),
                        )
                    }
                    IconButton(onClick = viewModel::skipToNext) {
                        Icon(Icons.Filled.SkipNext, "Next", tint = HunterTextPrimary, modifier = Modifier.size(32.dp))
                    }
                }
            }
        }
    }

    // The dialog needs the open flag, a non-empty selection and a song; if any is missing it is
    // not drawn even with the flag set.
    if (showStoryCardDialog.value && selectedLineIndices.value.isNotEmpty() && song != null) {
        // Sorted so the lines appear in lyric order whatever order they were picked; indices past
        // the end of the list are dropped.
        val chosen = selectedLineIndices.value.sorted().mapNotNull { lyrics.getOrNull(it)?.words }
        AlertDialog(
            onDismissRequest = { showStoryCardDialog.value = false },
            title = { Text("Lyric card") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    chosen.forEach { line -> Text(line, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showStoryCardDialog.value = false
                    scope.launch {
                        // Runs in the screen's coroutine scope after the dialog closes, so the
                        // share work is cancelled if the screen leaves composition.
                        val shared = shareLyricsCard(context, song.title, song.artist, chosen.joinToString("\n"), song.albumArtUrl)
                        // A false result is shown to the user only as this short toast.
                        if (!shared) Toast.makeText(context, "Couldn't create the lyric card", Toast.LENGTH_SHORT).show()
                    }
                }) { Text("Share card") }
            },
            dismissButton = {
                TextButton(onClick = {
                    selectedLineIndices.value = emptySet()
                    showStoryCardDialog.value = false
                }) { Text("Clear") }
            },
        )
    }
}

/** A line's key: its place and start, so equal lines at different times stay apart. */
private fun lyricItemKey(index: Int, line: Any?): Any = "$index:${(line as LyricLine).timestampMs}"
