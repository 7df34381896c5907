/*
 * Shows a track's lyrics in a compact, scrollable panel over a blurred, darkened copy of the track
 * artwork, and also provides a loading variant with the same backdrop. InlineLyricsPanel drops
 * blank lines and decides whether the lyrics carry timing. Only when they do, one effect polls the
 * playback position and moves the highlighted line, and a second effect scrolls the list to follow
 * it. Tapping a timed line passes that line's timestamp to onSeek, and the fullscreen button calls
 * onOpenFullLyrics. InlineLyricsPanel and InlineLyricsPending both draw LyricsBackdrop first, so
 * their content sits on top of it.
 */
package com.fentafen.presentation.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.domain.model.LyricLine
import com.fentafen.presentation.common.TrackArtwork
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * playbackPositionMsProvider is a lambda that is called on every polling tick, so the caller does
 * not pass a new position value on each recomposition.
 */
@Composable
fun InlineLyricsPanel(
    lyrics: List<LyricLine>,
    playbackPositionMsProvider: () -> Long,
    onSeek: (Long) -> Unit,
    onOpenFullLyrics: () -> Unit,
    albumArtUrl: String? = null,
    trackId: String = "",
    offsetMs: Long = 0L,
    modifier: Modifier = Modifier
) {
    // Every later index refers to this filtered list, not to lyrics: activeIndex, the item keys
    // and the line that a tap seeks to. The list is recomputed only when lyrics changes.
    val safeLyrics = remember(lyrics) {
        lyrics.filter { it.words.isNotBlank() }
    }
    // Timing needs at least two lines and at least one nonzero timestamp. A single line at 5000 ms
    // counts as untimed, and so do many lines that are all at 0. Untimed lyrics get no highlight,
    // no auto-scroll and no tap-to-seek.
    val hasTiming = remember(safeLyrics) {
        safeLyrics.size > 1 && safeLyrics.any { it.timestampMs > 0L }
    }
    val listState = rememberLazyListState()
    // rememberUpdatedState lets the long-running loop below read the latest provider without being
    // restarted when the caller passes a new lambda.
    val positionProvider = rememberUpdatedState(playbackPositionMsProvider)
    val offset = rememberUpdatedState(offsetMs)
    // The index resets to 0 whenever safeLyrics changes, so a new set of lyrics starts from its
    // first line.
    var activeIndex by remember(safeLyrics) { mutableIntStateOf(0) }

    LaunchedEffect(safeLyrics, hasTiming) {
        // Untimed lyrics never start the loop, so activeIndex stays at 0 for them.
        if (!hasTiming) return@LaunchedEffect
        while (isActive) {
            // offsetMs is added to the playback position, so a positive offset makes lines
            // highlight earlier. It is read through offset on every tick, so a changed offset
            // applies at once without restarting the effect.
            val position = positionProvider.value() + offset.value
            // Lines are assumed sorted by timestamp. The last line whose time has been reached is
            // the current one. Before the first timestamp, the first line is the current one.
            val idx = safeLyrics.indexOfLast { it.timestampMs <= position }.coerceAtLeast(0)
            // For example, take lines at 0, 4000 and 9000 ms. A position of 5200 plus an offset of
            // 300 gives 5500, so idx is 1. At 3000 with no offset, idx is 0.
            if (idx != activeIndex) activeIndex = idx
            // The loop polls about seven times a second, so the highlight can trail a reached
            // timestamp by up to roughly 140 ms.
            delay(140)
        }
    }

    // This effect restarts on each activeIndex change. Restarting cancels any scroll animation
    // that is still running and starts a scroll to the new target.
    LaunchedEffect(activeIndex, safeLyrics.size, hasTiming) {
        if (!hasTiming || safeLyrics.isEmpty()) return@LaunchedEffect
        // The scroll target is one item above the active line, so the line before it stays visible
        // as context. For example, an active index of 5 puts item 4 at the top. An active index of
        // 0 gives -1, which coerceIn raises to 0.
        val target = (activeIndex - 1).coerceIn(0, safeLyrics.lastIndex)
        // Any exception thrown by the animated scroll is caught here and ignored.
        runCatching { listState.animateScrollToItem(target) }
    }

    // The Box stacks the backdrop under the content. The clip rounds the corners of every layer,
    // including the blurred artwork.
    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(24.dp))
            .testTag("inline-lyrics"),
        contentAlignment = Alignment.TopStart
    ) {
        // Blurred cover backdrop behind the lyrics.
        LyricsBackdrop(trackId = trackId, albumArtUrl = albumArtUrl)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Two-bar accent mark beside the heading.
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Box(
                        modifier = Modifier
                            .width(14.dp)
                            .height(2.dp)
                            .clip(CircleShape)
                            .background(HunterAccent.copy(alpha = 0.9f))
                    )
                    Box(
                        modifier = Modifier
                            .width(8.dp)
                            .height(2.dp)
                            .clip(CircleShape)
                            .background(HunterAccent.copy(alpha = 0.45f))
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "LYRICS",
                    modifier = Modifier.weight(1f),
                    color = HunterTextPrimary.copy(alpha = 0.75f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.6.sp
                )
                // The padding comes after clickable, so it lies inside the tap area. That makes
                // the touch target about 27 dp: the 15 dp icon plus 6 dp on each side.
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable(onClick = onOpenFullLyrics)
                        .padding(6.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Icon(
                        imageVector = Icons.Default.Fullscreen,
                        contentDescription = "Open full lyrics",
                        tint = HunterAccent.copy(alpha = 0.92f),
                        modifier = Modifier.size(15.dp)
                    )
                }
            }

            Spacer(modifier = Modifier.height(6.dp))

            // weight(1f) gives the list all the height left between the header row and the footer
            // hint.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                state = listState,
                contentPadding = PaddingValues(vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // The key lambda builds keys such as "3:12000". The index prefix keeps keys
                // distinct even when two lines share a timestamp.
                items(
                    count = safeLyrics.size,
                    key = ItemsIndexedKeyLambda({ index, line -> "$index:${line.timestampMs}" }, safeLyrics),
                    contentType = ItemsIndexedContentTypeLambda(safeLyrics),
                ) { index ->
                    val line = safeLyrics[index]
                    // Both flags are false for untimed lyrics, so every line then takes the plain
                    // untimed colour and the 14 sp size.
                    val isActive = hasTiming && index == activeIndex
                    val isUpcoming = hasTiming && index > activeIndex
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(
                                if (hasTiming) Modifier.clickable { onSeek(line.timestampMs) }
                                else Modifier
                            )
                            .padding(vertical = 4.dp, horizontal = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(4.dp)
                                .clip(CircleShape)
                                .background(
                                    if (isActive) {
                                        HunterAccent.copy(alpha = 0.95f)
                                    } else {
                                        HunterTextHint.copy(alpha = 0.28f)
                                    }
                                )
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(
                            text = line.words,
                            modifier = Modifier.weight(1f),
                            color = when {
                                isActive -> HunterTextPrimary
                                !hasTiming -> HunterTextPrimary.copy(alpha = 0.9f)
                                isUpcoming -> HunterTextSecondary.copy(alpha = 0.85f)
                                else -> HunterTextHint.copy(alpha = 0.9f)
                            },
                            fontSize = if (isActive) 18.sp else 14.sp,
                            fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            softWrap = true
                        )
                    }
                }
                item(content = ComposableSingletonsInlineLyricsPanelKt.lyricsEndSpacer)
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The footer text depends only on hasTiming, so it tells the user whether tapping
                // a line does anything.
                Text(
                    text = if (hasTiming) "Tap a line to jump" else "Words only · no timing for this one",
                    color = HunterTextHint.copy(alpha = 0.8f),
                    fontSize = 9.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * The layers are drawn in order, with each later child on top: artwork, then a gradient scrim,
 * then a top hairline.
 */
@Composable
private fun LyricsBackdrop(
    trackId: String,
    albumArtUrl: String?
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The artwork is faded to 55% and blurred with Unbounded edges, so the blur can spread
        // past the artwork's bounds. In InlineLyricsPanel, the parent's clip trims that spread.
        TrackArtwork(
            trackId = trackId,
            url = albumArtUrl,
            null,
            modifier = Modifier
                .fillMaxSize()
                .alpha(0.55f)
                .blur(26.dp, BlurredEdgeTreatment.Unbounded),
            requestedSizePx = 512
        )
        // Darkening scrim over the artwork.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Black.copy(alpha = 0.42f),
                        0.45f to Color.Black.copy(alpha = 0.74f),
                        1f to Color.Black.copy(alpha = 0.92f)
                    )
                )
        )
        // Accent hairline along the top edge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .align(Alignment.TopCenter)
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color.Transparent,
                            HunterAccent.copy(alpha = 0.5f),
                            Color.Transparent
                        )
                    )
                )
        )
    }
}

/**
 * InlineLyricsPending shows a centred spinner and the text "Finding the words…" over the same
 * backdrop as the lyrics panel. Unlike InlineLyricsPanel, it applies no rounded-corner clip.
 */
@Composable
fun InlineLyricsPending(
    albumArtUrl: String? = null,
    trackId: String = "",
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("inline-lyrics-pending"),
        contentAlignment = Alignment.Center
    ) {
        LyricsBackdrop(trackId = trackId, albumArtUrl = albumArtUrl)
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = HunterAccent,
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = "Finding the words…",
                color = HunterTextSecondary,
                fontSize = 12.sp
            )
        }
    }
}
