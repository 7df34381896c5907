/*
 * Lays out the full-screen now-playing deck in Compose and provides pure helpers that turn a
 * playback position into a current lyric line and a 0..1 highlight fraction. NowPlayingContent
 * measures its space with playerLayoutSpec and hides the artwork while the keyboard shows. It then
 * places the artwork, track identity, seek timeline, transport row and utility row, either side by
 * side or stacked. Every user action leaves as a callback to the caller. The only local state is
 * the scrub flag and fraction in PlaybackTimeline, which SeekBarHighlight updates during a drag
 * and which is cleared after one seek is committed.
 */
package com.fentafen.presentation.player

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import com.fentafen.data.player.PlaybackState
import com.fentafen.data.remote.RemoteConfigStore
import com.fentafen.domain.model.LyricLine
import com.fentafen.presentation.common.TrackArtwork
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterBackground
import com.fentafen.theme.HunterLiked
import com.fentafen.theme.HunterSurface
import com.fentafen.theme.HunterSurfaceVariant
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary
import java.util.Locale

/**
 * Works in dp values, since the caller passes maxWidth.value and maxHeight.value. Example: a
 * 400x800 screen at font scale 1.0 gives sideBySide false because the width is under 560, a
 * required height of 420 so showArtwork is true, and compact false. The same screen at scale 1.5
 * needs 490 of height, still shows artwork, but is compact because the scale exceeds 1.25.
 */
internal fun playerLayoutSpec(
    width: Float,
    height: Float,
    fontScale: Float
): PlayerLayoutSpec {
    // Side by side needs a width of at least 560 and either a landscape shape or a width of at
    // least 900. A 700x1000 portrait screen stays stacked, while 900x1200 goes side by side.
    val sideBySide = width >= 560f && (width > height || width >= 900f)
    // Larger fonts raise the height needed for artwork by 140 per extra 1.0 of scale. Scales below
    // 1 are clamped, so the bar never drops under 420.
    val requiredHeight = 420f + (fontScale - 1f).coerceAtLeast(0f) * 140f
    // In the side-by-side layout the artwork is shown regardless of height. The compact flag is
    // worked out independently of the other two flags.
    return PlayerLayoutSpec(
        sideBySide = sideBySide,
        showArtwork = sideBySide || height >= requiredHeight,
        compact = height < 620f || width < 320f || fontScale > 1.25f
    )
}

/**
 * The current lyric is the last timed line whose timestamp has been reached.
 */
internal fun activeLyricIndex(lyrics: List<LyricLine>, positionMs: Long): Int {
    // Returns -1 for zero or one line, or when no line has a positive timestamp. This means
    // untimed lyrics never get a highlight, even when some lines carry a timestamp of 0.
    if (lyrics.size < 2 || lyrics.none { it.timestampMs > 0L }) return -1
    // Scans from the end, so the first hit is the latest line whose start has been reached when
    // lines are in ascending order. Example: starts of 0, 5000 and 9000 at position 6000 give
    // index 1.
    for (index in lyrics.indices.reversed()) {
        if (lyrics[index].timestampMs <= positionMs) return index
    }
    // Reached only when the position is earlier than every timestamp.
    return -1
}

/**
 * The line runs until the next line's start. [fallbackDurationMs] is only used for lines without a
 * later start; it is never used to compress a real gap.
 */
internal fun lyricHighlightProgress(
    positionMs: Long,
    lineStartMs: Long,
    nextLineStartMs: Long?,
    fallbackDurationMs: Long = 3_500L
): Float {
    // A next start that is missing, or not after this line's start, is ignored. The end then
    // becomes start plus the fallback, clamped to at least 1 ms so the divisor below is never
    // zero. Example: start 10000, next 14000, position 11000 gives 0.25. With no next line and the
    // default 3500 ms, position 11750 gives 0.5.
    val endMs = nextLineStartMs
        ?.takeIf { it > lineStartMs }
        ?: lineStartMs + fallbackDurationMs.coerceAtLeast(1L)
    // Positions before the start clamp to 0, and positions after the end clamp to 1.
    return ((positionMs - lineStartMs).toFloat() / (endMs - lineStartMs).toFloat()).coerceIn(0f, 1f)
}

/** Weights progress by word cues when valid cues exist; otherwise uses the line span. */
internal fun lyricHighlightProgress(
    positionMs: Long,
    line: LyricLine,
    nextLineStartMs: Long?
): Float {
    // Cues are used only when the list is non-empty and every cue has a positive span. A single
    // zero or inverted span sends the whole line back to line timing, which also keeps the per-cue
    // division below off zero.
    val cues = line.wordCues?.takeIf { cues -> cues.isNotEmpty() && cues.all { it.endMs > it.startMs } }
    if (cues != null) {
        // Each cue weighs its text length, at least 1, so empty cues still count.
        val totalWeight = cues.sumOf { it.text.length.coerceAtLeast(1) }.toFloat()
        // Adds each cue's weight times its own clamped 0..1 progress: finished cues count in full,
        // future cues count zero and the current cue counts in part. Example: cues "Hi" at 0-1000
        // and "there" at 1000-2000, at position 1500, give (2*1 + 5*0.5)/7, about 0.64.
        val completedWeight = cues.fold(0f) { acc, cue ->
            val progress = ((positionMs - cue.startMs).toFloat() / (cue.endMs - cue.startMs).toFloat())
                .coerceIn(0f, 1f)
            acc + cue.text.length.coerceAtLeast(1) * progress
        }
        // In a gap between cues no cue advances, so the fraction holds steady until the next cue
        // starts.
        return (completedWeight / totalWeight).coerceIn(0f, 1f)
    }
    // Without usable cues, the line's timestamp is the start and the next line's start is the end.
    return lyricHighlightProgress(positionMs, line.timestampMs, nextLineStartMs)
}

/**
 * Reads PlaybackState and forwards every tap to a callback, holding no state of its own. The lyric
 * parameters have defaults: toggling inline lyrics falls back to onLyrics, and lyric seeks fall
 * back to onSeek. lyricPositionMs is handed down as a function rather than a value.
 */
@Composable
fun NowPlayingContent(
    state: PlaybackState,
    onClose: () -> Unit,
    onOptions: () -> Unit,
    onPlayPause: () -> Unit, onPrevious: () -> Unit, onNext: () -> Unit,
    onShuffle: () -> Unit, onRepeat: () -> Unit, onSeek: (Long) -> Unit,
    onLike: () -> Unit, onArtist: () -> Unit, onLyrics: () -> Unit,
    onSound: () -> Unit, onQueue: () -> Unit,
    sleepTimerText: String? = null,
    lyrics: List<LyricLine> = emptyList(),
    inlineLyricsVisible: Boolean = false,
    onToggleInlineLyrics: () -> Unit = onLyrics,
    lyricPositionMs: () -> Long = { 0L },
    lyricOffsetMs: Long = 0L,
    onSeekLyric: (Long) -> Unit = onSeek,
    modifier: Modifier = Modifier
) {
    // maxWidth and maxHeight are measured inside the safe-drawing inset and the 20 by 6 dp
    // padding, so the layout spec sees only the usable area.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(HunterSurface, HunterBackground, HunterBackground)
                )
            )
            .safeDrawingPadding()
            .padding(horizontal = 20.dp, vertical = 6.dp)
            .testTag("player-deck")
    ) {
        // Any positive bottom IME inset counts as the keyboard being up.
        val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
        // Font scale from the density feeds both the artwork height threshold and the compact
        // test.
        val nominalLayoutSpec = playerLayoutSpec(
            width = maxWidth.value,
            height = maxHeight.value,
            fontScale = LocalDensity.current.fontScale
        )
        // Hide the artwork while the keyboard is visible.
        val layoutSpec = if (imeVisible) {
            nominalLayoutSpec.copy(showArtwork = false)
        } else {
            nominalLayoutSpec
        }
        // True only for a stacked layout with no artwork; in that case the identity row shows a
        // small thumbnail instead.
        val portraitWithoutArtwork = !layoutSpec.sideBySide && !layoutSpec.showArtwork
        // Content is capped at 1000 dp wide and centred on larger screens.
        Column(modifier = Modifier.fillMaxSize().widthIn(max = 1_000.dp).align(Alignment.Center)) {
            // The header shrinks from 52 to 44 dp while the keyboard is up.
            Row(
                modifier = Modifier.fillMaxWidth().height(if (imeVisible) 44.dp else 52.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClose, content = ComposableSingletonsNowPlayingContentKt.closeIcon)
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        "NOW PLAYING", color = HunterTextHint, fontSize = 12.sp,
                        letterSpacing = 1.6.sp, maxLines = 1,
                    )
                    // When a sleep timer text is given, it replaces the tagline with a "Sleep
                    // timer · " prefix.
                    Text(
                        text = sleepTimerText?.let { "Sleep timer · $it" } ?: "Your moment, your music",
                        color = HunterTextSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                IconButton(onOptions, content = ComposableSingletonsNowPlayingContentKt.optionsIcon)
            }

            // Side by side, the artwork takes 44% of the row and the controls column 56%, with the
            // column capped at 480 dp. Here every compact flag comes straight from the layout
            // spec.
            if (layoutSpec.sideBySide) {
                Row(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                ) {
                    PlayerArtwork(
                        state = state, onLike = onLike, onLyrics = onLyrics, onClose = onClose,
                        lyrics = lyrics,
                        inlineLyricsVisible = inlineLyricsVisible,
                        onToggleInlineLyrics = onToggleInlineLyrics,
                        lyricPositionMs = lyricPositionMs,
                        lyricOffsetMs = lyricOffsetMs,
                        onSeekLyric = onSeekLyric,
                        modifier = Modifier.weight(0.44f).fillMaxHeight()
                    )
                    Column(
                        modifier = Modifier.weight(0.56f).widthIn(max = 480.dp),
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // No thumbnail is shown here, because the large artwork is always beside
                        // it in this branch.
                        PlayerIdentity(state, onLike, onArtist, layoutSpec.compact, showThumbnail = false)
                        PlaybackTimeline(state, onSeek, compact = layoutSpec.compact)
                        TransportControls(
                            state, onPlayPause, onPrevious, onNext, onShuffle, onRepeat,
                            layoutSpec.compact
                        )
                        PlayerUtilities(onLyrics, onSound, onQueue)
                    }
                }
            } else {
                // Stacked, the artwork takes all spare height when shown. Otherwise a weighted
                // spacer pushes the controls down.
                if (layoutSpec.showArtwork) {
                    PlayerArtwork(
                        state = state, onLike = onLike, onLyrics = onLyrics, onClose = onClose,
                        lyrics = lyrics,
                        inlineLyricsVisible = inlineLyricsVisible,
                        onToggleInlineLyrics = onToggleInlineLyrics,
                        lyricPositionMs = lyricPositionMs,
                        lyricOffsetMs = lyricOffsetMs,
                        onSeekLyric = onSeekLyric,
                        modifier = Modifier.weight(1f).fillMaxWidth().padding(vertical = 12.dp)
                    )
                } else {
                    Spacer(Modifier.weight(1f))
                }
                Column(
                    modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth()
                        .align(Alignment.CenterHorizontally),
                ) {
                    // In the stacked layout, identity and timeline go compact whenever the artwork
                    // is hidden, ignoring the spec's compact flag. The transport row below still
                    // follows the spec.
                    PlayerIdentity(
                        state, onLike, onArtist,
                        compact = !layoutSpec.showArtwork,
                        showThumbnail = portraitWithoutArtwork
                    )
                    PlaybackTimeline(state, onSeek, compact = !layoutSpec.showArtwork)
                    TransportControls(
                        state, onPlayPause, onPrevious, onNext, onShuffle, onRepeat,
                        layoutSpec.compact
                    )
                    PlayerUtilities(onLyrics, onSound, onQueue)
                }
                // The bottom gap is 2 dp when compact and 12 dp otherwise.
                Spacer(Modifier.height(if (layoutSpec.compact) 2.dp else 12.dp))
            }
        }
    }
}

/**
 * Draws the square cover, which can switch in place to inline lyrics, and carries the cover's
 * swipe, double-tap and accessibility actions. Unlike in NowPlayingContent, onSeekLyric defaults
 * here to doing nothing.
 */
@Composable
private fun PlayerArtwork(
    state: PlaybackState, onLike: () -> Unit, onLyrics: () -> Unit, onClose: () -> Unit,
    modifier: Modifier,
    lyrics: List<LyricLine> = emptyList(),
    inlineLyricsVisible: Boolean = false,
    onToggleInlineLyrics: () -> Unit = onLyrics,
    lyricPositionMs: () -> Long = { 0L },
    lyricOffsetMs: Long = 0L,
    onSeekLyric: (Long) -> Unit = {},
) {
    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
        // The square fits the width and the height less 26 dp, capped at 388 dp and never
        // negative. Example: 360 by 300 available gives min(360, 274, 388) = 274 dp.
        val square = minOf(maxWidth, maxHeight - 26.dp, 388.dp).coerceAtLeast(0.dp)
        val song = state.currentTrack
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The upward lyrics swipe is attached only while lyrics are hidden, so that gesture
            // can only open them. playerSwipe stays attached in both states. A double tap likes
            // the track, and the single-tap handler is empty.
            Box(
                modifier = Modifier
                    .size(square)
                    .clip(RoundedCornerShape(24.dp))
                    .background(HunterSurfaceVariant)
                    .testTag("player-artwork")
                    .then(
                        if (inlineLyricsVisible) Modifier
                        else Modifier.lyricsSwipe(LyricsSwipeDirection.UP, onToggleInlineLyrics)
                    )
                    .playerSwipe(onToggleInlineLyrics, onClose)
                    .semantics {
                        // Offers the toggle, full-lyrics and close actions to accessibility
                        // services, with the toggle label following whether lyrics are showing.
                        // Each action returns true to report that it was handled.
                        customActions = listOfNotNull(
                            CustomAccessibilityAction(
                                if (inlineLyricsVisible) "Hide lyrics" else "Show lyrics here"
                            ) {
                                onToggleInlineLyrics(); true
                            },
                            CustomAccessibilityAction("Open full lyrics page") { onLyrics(); true },
                            CustomAccessibilityAction("Close player") { onClose(); true },
                        )
                    }
                    .combinedClickable(onDoubleClick = onLike, onClick = {}),
            ) {
                // The cover always draws first, so anything inline lyrics add below renders over
                // it inside the same clipped box.
                TrackArtwork(song?.id ?: "", song?.albumArtUrl,
                    "Album cover", Modifier.fillMaxSize(), requestedSizePx = 1024)
                if (inlineLyricsVisible) {
                    // While inline lyrics are on, an empty list shows a pending view over the
                    // cover instead of the panel.
                    if (lyrics.isEmpty()) {
                        InlineLyricsPending(
                            song?.albumArtUrl,
                            song?.id ?: "",
                            Modifier.fillMaxSize()
                        )
                    } else {
                        InlineLyricsPanel(
                            lyrics = lyrics,
                            playbackPositionMsProvider = lyricPositionMs,
                            onSeek = onSeekLyric,
                            onOpenFullLyrics = onLyrics,
                            albumArtUrl = song?.albumArtUrl,
                            trackId = song?.id ?: "",
                            offsetMs = lyricOffsetMs,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Title, artist button and like toggle for the current track. With no track, placeholder text
 * shows and both the artist button and the like toggle are disabled.
 */
@Composable
private fun PlayerIdentity(
    state: PlaybackState, onLike: () -> Unit, onArtist: () -> Unit,
    compact: Boolean = false, showThumbnail: Boolean = false,
) {
    val song = state.currentTrack
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // An optional 46 dp thumbnail, requested at 192 px, for layouts that hide the large
        // artwork.
        if (showThumbnail) {
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(HunterSurfaceVariant)
                    .testTag("player-artwork-thumbnail")
            ) {
                TrackArtwork(
                    trackId = song?.id ?: "",
                    url = song?.albumArtUrl,
                    contentDescription = "Album cover thumbnail",
                    modifier = Modifier.fillMaxSize(),
                    requestedSizePx = 192,
                )
            }
            Spacer(Modifier.width(12.dp))
        }
        Column(modifier = Modifier.weight(1f).padding(vertical = 6.dp)) {
            Text(
                song?.title ?: "Nothing playing yet", color = HunterTextPrimary,
                fontSize = if (compact) 20.sp else 23.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TextButton(
                onClick = onArtist,
                modifier = Modifier.heightIn(min = 28.dp),
                enabled = state.currentTrack != null,
                contentPadding = PaddingValues(0.dp),
            ) {
                Text(
                    song?.artist ?: "Choose a song to begin",
                    color = HunterTextSecondary,
                    fontSize = if (compact) 13.sp else 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The checked state comes from the track's isLiked. A toggle calls onLike and ignores the
        // new checked value, so the heart changes only once PlaybackState reflects the like.
        IconToggleButton(
            checked = song?.isLiked == true,
            onCheckedChange = { onLike() },
            enabled = state.currentTrack != null,
        ) {
            Icon(
                if (song?.isLiked == true) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                "Like song", modifier = Modifier.size(26.dp),
                tint = if (song?.isLiked == true) HunterLiked else HunterTextSecondary,
            )
        }
    }
}

/**
 * Shows a seek bar with elapsed and total times. While the user drags, the bar and elapsed text
 * follow the local scrub fraction. Otherwise they follow the player position, animated over 180
 * ms. Releasing seeks once, to the fraction times the duration.
 */
@Composable
fun PlaybackTimeline(
    state: PlaybackState, onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier, compact: Boolean = false,
) {
    val trackId = state.currentTrack?.id
    // Scrub state is keyed on the track id, so a track change resets both the flag and the
    // fraction, even mid-drag.
    var scrubbing by remember(trackId) { mutableStateOf(false) }
    var scrubProgress by remember(trackId) { mutableFloatStateOf(0f) }
    // Negative durations clamp to 0. With zero duration the target progress is 0 and the bar is
    // disabled.
    val duration = state.durationMs.coerceAtLeast(0L)
    // Example: 45000 of 180000 ms gives 0.25.
    val targetProgress = if (duration > 0L) {
        (state.currentPositionMs.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
    } else 0f
    val animatedProgress by animateFloatAsState(
        targetValue = targetProgress,
        animationSpec = tween(180),
        label = "playbackProgress",
    )
    // While scrubbing, the animation is bypassed so the bar shows the drag fraction directly.
    val progress = if (scrubbing) scrubProgress else animatedProgress
    val config = RemoteConfigStore.config
    // The bar colour comes from remote config when it supplies one, and is white otherwise.
    val seekBarColor = config.seekBarColorOrNull ?: Color.White

    Column(modifier = modifier.fillMaxWidth()) {
        // onScrub turns scrubbing on and records the fraction. onCommit seeks first and only then
        // clears scrubbing. Example: 0.5 of 200000 ms seeks to 100000.
        SeekBarHighlight(
            fraction = progress,
            enabled = duration > 0L,
            dragging = scrubbing,
            activeColor = seekBarColor,
            modifier = Modifier.fillMaxWidth().height(if (compact) 36.dp else 48.dp),
            onScrub = { fraction ->
                scrubbing = true
                scrubProgress = fraction
            },
            onCommit = { fraction ->
                onSeek((fraction * duration).toLong())
                scrubbing = false
            },
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 3.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top,
        ) {
            // While dragging, the elapsed text shows the scrub target instead of the player
            // position.
            Text(formatTime(if (scrubbing) (scrubProgress * duration).toLong() else state.currentPositionMs),
                color = HunterTextSecondary, fontSize = 12.sp)
            Text(formatTime(duration), color = HunterTextHint, fontSize = 12.sp)
        }
    }
}

/**
 * Draws the seek bar and turns pointer strokes and accessibility set-progress requests into 0..1
 * fractions. It keeps no progress of its own: moves go out through onScrub and releases through
 * onCommit.
 */
@Composable
private fun SeekBarHighlight(
    fraction: Float,
    enabled: Boolean,
    dragging: Boolean,
    activeColor: Color,
    modifier: Modifier = Modifier,
    onScrub: (Float) -> Unit,
    onCommit: (Float) -> Unit,
) {
    val density = LocalDensity.current
    // The bar and thumb grow while the user is dragging.
    val trackHeight by animateDpAsState(
        targetValue = if (dragging) 7.dp else 5.dp,
        animationSpec = tween(140),
        label = "seekBarHeight",
    )
    val thumbSize by animateDpAsState(
        targetValue = if (dragging) 12.dp else 8.dp,
        animationSpec = tween(140),
        label = "seekThumbSize",
    )
    // Pixel sizes come from the animated dp values on each recomposition and are captured by
    // drawBehind.
    val trackHeightPx = with(density) { trackHeight.toPx() }
    val thumbSizePx = with(density) { thumbSize.toPx() }
    // The unfilled track is a faint copy of the active colour, stronger while dragging. The fill
    // fades to 35% alpha when disabled.
    val trackColor = activeColor.copy(alpha = if (dragging) 0.30f else 0.17f)
    val fillColor = if (enabled) activeColor else activeColor.copy(alpha = 0.35f)
    val safeProgress = fraction.coerceIn(0f, 1f)
    // The gesture below outlives recompositions, so it calls the latest handlers, which belong to
    // the current track and its duration.
    val scrub by rememberUpdatedState(onScrub)
    val commit by rememberUpdatedState(onCommit)

    Box(
        modifier = modifier
            .semantics {
            contentDescription = "Playback position"
            progressBarRangeInfo = ProgressBarRangeInfo(
                current = safeProgress,
                range = 0f..1f,
            )
            // Set-progress is offered only when enabled, and it commits directly without a scrub
            // phase.
            if (enabled) {
                setProgress { value ->
                    onCommit(value.coerceIn(0f, 1f))
                    true
                }
            }
        }
            .pointerInput(enabled) {
                // The gesture block restarts whenever enabled changes. A disabled bar installs no
                // gesture at all.
                if (!enabled) return@pointerInput
                // Scrubs during an active stroke and commits once on release.
                awaitEachGesture {
                    // With requireUnconsumed set to false, a scrub starts even if another handler
                    // already consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // Width is clamped to at least 1 px so the fraction division stays finite.
                    val width = size.width.toFloat().coerceAtLeast(1f)
                    // Marks the down event, and each move below, as consumed so that other pointer
                    // handlers honouring consumption skip this stroke.
                    down.consume()
                    scrub((down.position.x / width).coerceIn(0f, 1f))

                    // If the pointer drops out of an event without a release, the loop breaks and
                    // the commit below uses this stored change, which is still the down position.
                    var released: PointerInputChange = down
                    while (true) {
                        val event = awaitPointerEvent()
                        val current = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!current.pressed) {
                            released = current
                            break
                        }

                        current.consume()
                        scrub((current.position.x / width).coerceIn(0f, 1f))
                    }

                    // Exactly one commit per stroke, taken at the release x and clamped to 0..1.
                    released.consume()
                    commit((released.position.x / width).coerceIn(0f, 1f))
                }
            }
            .drawBehind {
                // The track is centred vertically and inset by half the thumb on each side, so the
                // thumb at either end stays inside the bar's bounds.
                val trackTop = (size.height - trackHeightPx) / 2f
                val thumbInset = thumbSizePx / 2f
                val cornerRadius = CornerRadius(trackHeightPx / 2f, trackHeightPx / 2f)
                // The line is never shorter than the track height. Example: 300 px wide with an 8
                // px thumb gives a 292 px line starting at 4 px.
                val lineLength = (size.width - thumbSizePx).coerceAtLeast(trackHeightPx)

                drawRoundRect(
                    color = trackColor,
                    topLeft = Offset(thumbInset, trackTop),
                    size = Size(lineLength, trackHeightPx),
                    cornerRadius = cornerRadius,
                )

                val activeLength = lineLength * safeProgress
                // The fill is skipped at zero progress. Otherwise it is at least one track height
                // long, so a tiny fraction still draws a rounded dot.
                if (activeLength > 0f) {
                    drawRoundRect(
                        color = fillColor,
                        topLeft = Offset(thumbInset, trackTop),
                        size = Size(activeLength.coerceAtLeast(trackHeightPx), trackHeightPx),
                        cornerRadius = cornerRadius,
                    )
                }

                // The thumb is drawn only when enabled, centred at the end of the fill.
                if (enabled) {
                    drawCircle(
                        color = fillColor,
                        radius = thumbSizePx / 2f,
                        center = Offset(thumbInset + activeLength, size.height / 2f),
                    )
                }
            }
    )
}

/**
 * Negative input counts as 0, and milliseconds are truncated to whole seconds. Example: 59999
 * gives 00:59, and 3725000 gives 1:02:05. Locale.ROOT keeps the digits the same on any device
 * locale.
 */
fun formatTime(ms: Long): String {
    val s = ms.coerceAtLeast(0) / 1000
    return if (s >= 3600) String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    else String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60)
}

/**
 * Five evenly spaced controls. Shuffle and repeat take the accent tint when active and expose
 * their state through stateDescription.
 */
@Composable
private fun TransportControls(
    state: PlaybackState, onPlayPause: () -> Unit, onPrevious: () -> Unit, onNext: () -> Unit,
    onShuffle: () -> Unit, onRepeat: () -> Unit, compact: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = if (compact) 4.dp else 10.dp),
        horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onShuffle,
            modifier = Modifier.semantics {
                stateDescription = if (state.shuffleEnabled) "Shuffle on" else "Shuffle off"
            },
        ) {
            Icon(
                Icons.Filled.Shuffle, "Shuffle", modifier = Modifier.size(20.dp),
                tint = if (state.shuffleEnabled) HunterAccent else HunterTextHint,
            )
        }
        IconButton(onClick = onPrevious, content = ComposableSingletonsNowPlayingContentKt.previousIcon)
        // Play/pause is disabled when there is no current track, and it shrinks from 72 to 60 dp
        // when compact.
        FilledIconButton(
            onClick = onPlayPause, modifier = Modifier.size(if (compact) 60.dp else 72.dp),
            enabled = state.currentTrack != null,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = HunterAccent,
                contentColor = HunterBackground,
            ),
        ) {
            // The spinner appears only while buffering and not yet playing. Buffering during
            // playback keeps the pause icon.
            if (state.isBuffering && !state.isPlaying) {
                // Spinner while the audio is still being prepared.
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp).semantics {
                        contentDescription = "Preparing audio"
                    },
                    strokeWidth = 2.dp,
                    color = HunterBackground,
                )
            } else {
                Icon(
                    if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    if (state.isPlaying) "Pause" else "Play",
                    modifier = Modifier.size(if (compact) 30.dp else 36.dp),
                )
            }
        }
        IconButton(onClick = onNext, content = ComposableSingletonsNowPlayingContentKt.nextIcon)
        IconButton(onClick = onRepeat, modifier = Modifier.semantics {
            // Any repeat value other than one or all is described as off.
            stateDescription = when (state.repeatMode) {
                Player.REPEAT_MODE_ONE -> "Repeat one"
                Player.REPEAT_MODE_ALL -> "Repeat all"
                else -> "Repeat off"
            }
        }) {
            // The one-track icon is used only for REPEAT_MODE_ONE. The tint treats every mode
            // except REPEAT_MODE_OFF as active.
            Icon(
                if (state.repeatMode == Player.REPEAT_MODE_ONE) Icons.Filled.RepeatOne else Icons.Filled.Repeat,
                "Repeat", modifier = Modifier.size(20.dp),
                tint = if (state.repeatMode != Player.REPEAT_MODE_OFF) HunterAccent else HunterTextHint,
            )
        }
    }
}

/**
 * Three equal-width buttons for lyrics, sound and queue, spaced 4 dp apart.
 */
@Composable
private fun PlayerUtilities(onLyrics: () -> Unit, onSound: () -> Unit, onQueue: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        UtilityAction(Icons.Filled.Lyrics, "Lyrics", onLyrics, Modifier.weight(1f))
        UtilityAction(Icons.Filled.GraphicEq, "Sound", onSound, Modifier.weight(1f))
        UtilityAction(Icons.AutoMirrored.Filled.QueueMusic, "Queue", onQueue, Modifier.weight(1f))
    }
}

/**
 * Each button is at least 48 dp tall. The icon has no content description, and the label text sits
 * beside it.
 */
@Composable
private fun UtilityAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    TextButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 4.dp),
    ) {
        Icon(icon, null, modifier = Modifier.size(18.dp), tint = HunterTextSecondary)
        Spacer(Modifier.width(4.dp))
        Text(
            label,
            color = HunterTextSecondary,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
