/*
 * Draws the three kinds of rows on the lyrics page: timed lines, instrumental breaks and untimed
 * lines. A timed row builds its text as two styled spans, the sung part in the accent colour and
 * the rest in a paler colour, and rebuilds them from the shared playback position on each
 * recomposition while it is the active row. Pointer input on the line goes to a handler object
 * that is kept across recompositions and reads the latest text layout and callbacks through state
 * holders, so it need not be rebuilt when they change. The instrumental row animates its dots only
 * while it is active and playing, and the plain row has no timing or interaction at all.
 */
package com.fentafen.presentation.lyrics

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.data.lyrics.nativeWordRanges
import com.fentafen.data.lyrics.validWordCues
import com.fentafen.domain.model.LyricLine
import com.fentafen.presentation.player.lyricHighlightProgress
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary

/**
 * One timed line of the lyrics page. The active line fills with [accent] as it is sung, word by
 * word when the line has word timing, otherwise across the line; a tap on a word seeks to that
 * word, a tap on the translation seeks to the line.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SyncedLyricRow(
    item: LyricLine,
    itemIndex: Int,
    lyrics: List<LyricLine>,
    isActive: Boolean,
    activeIndex: Int,
    positionState: MutableLongState,
    totalOffset: Long,
    accent: Color,
    onAction: (LyricLine) -> Unit,
    translatedText: String?,
    onLongClick: () -> Unit,
) {
    // Read during composition because it is a composition local; it is handed to the translation's
    // click handler below.
    val haptic = LocalHapticFeedback.current
    // Word ranges and cues are recomputed only when the line changes; a null result becomes an
    // empty list, which sends the highlight down the whole-line path below.
    val ranges = remember(item) { nativeWordRanges(item).orEmpty() }
    // The word-by-word path is taken only when these cues pair one to one with the ranges above.
    val cues = remember(item) { validWordCues(item).orEmpty() }
    // Filled by the line's onTextLayout callback and null until the first layout; the handler gets
    // this holder rather than a snapshot, so it sees every later layout.
    val textLayout = remember { mutableStateOf<androidx.compose.ui.text.TextLayoutResult?>(null) }
    // rememberUpdatedState lets the long-lived handler call the newest callback without being
    // rebuilt when the caller passes a new lambda.
    val longClick = rememberUpdatedState<(() -> Unit)?>(onLongClick)
    // A seek re-emits this line with its timestamp replaced by the chosen millisecond, so onAction
    // receives a LyricLine rather than a bare time.
    val seek = rememberUpdatedState<(Long) -> Unit> { ms -> onAction(item.copy(timestampMs = ms)) }
    // Rebuilt only when the timing data, the line or the offset change; callbacks and layout reach
    // it through the holders above.
    val handler = remember(ranges, cues, item, totalOffset) {
        SyncedLyricRowPointerHandler(longClick, ranges, cues, item, totalOffset, textLayout, seek)
    }
    // Lines already sung dim more than lines still to come.
    val alpha by animateFloatAsState(
        targetValue = when {
            isActive -> 1f
            // Only rows before the active one count as sung; when activeIndex is -1 no row is
            // before it, so every inactive row takes 0.62.
            itemIndex < activeIndex -> 0.38f
            else -> 0.62f
        },
        animationSpec = tween(260),
        label = "syncedLyricAlpha",
    )
    val sungColor = accent
    // Only the active row needs the paler remainder; inactive rows draw all text in the primary
    // colour and get their dimming from the row alpha.
    val restColor = if (isActive) HunterTextPrimary.copy(alpha = 0.55f) else HunterTextPrimary
    // Only the active row reads positionState, so only that row recomposes as playback advances.
    val text = if (!isActive) {
        buildAnnotatedString { append(item.words) }
    } else {
        // The same position-plus-offset sum the screen uses to pick the active line, e.g. position
        // 10 000 ms with offset 250 is compared as 10 250.
        val position = positionState.longValue + totalOffset
        buildAnnotatedString {
            // Word mode needs exactly one range per cue; a size mismatch or no ranges falls back
            // to the proportional fill.
            if (ranges.size == cues.size && ranges.isNotEmpty()) {
                // Word timing: every word whose cue has started is sung.
                var end = 0
                // end becomes one past the last character of the last started cue in list order;
                // e.g. "Hello world" with ranges 0..4 and 6..10, cues at 1 000 and 2 000 and
                // position 1 500 gives end 5, so "Hello" is sung.
                cues.forEachIndexed { index, cue -> if (cue.startMs <= position) end = ranges[index].last + 1 }
                // The space after a sung word stays in the rest span until the next word's cue
                // starts.
                withStyle(SpanStyle(color = sungColor)) { append(item.words.substring(0, end)) }
                withStyle(SpanStyle(color = restColor)) { append(item.words.substring(end)) }
            } else {
                // Without word timing the fill follows the line's progress; the next line's
                // timestamp, or null on the last line, is passed as the line's end.
                val progress = lyricHighlightProgress(position, item, lyrics.getOrNull(itemIndex + 1)?.timestampMs)
                // The fraction maps to a character count and is clamped, e.g. 20 characters at 0.5
                // give 10 sung characters, and a progress outside 0..1 still yields a valid
                // substring index.
                val end = (item.words.length * progress).toInt().coerceIn(0, item.words.length)
                withStyle(SpanStyle(color = sungColor)) { append(item.words.substring(0, end)) }
                withStyle(SpanStyle(color = restColor)) { append(item.words.substring(end)) }
            }
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(alpha)
            .padding(horizontal = 24.dp, vertical = 10.dp)
    ) {
        // The handler is both the pointerInput key and its gesture block, so a rebuilt handler
        // restarts input handling on this text.
        Text(
            text = text,
            modifier = Modifier.pointerInput(handler, handler),
            color = HunterTextPrimary,
            fontSize = if (isActive) 27.sp else 24.sp,
            lineHeight = 33.sp,
            fontWeight = FontWeight.Bold,
            onTextLayout = { textLayout.value = it },
        )
        // A blank or missing translation adds nothing; a tap on it seeks through a separate haptic
        // handler, and a long press calls onLongClick directly.
        if (!translatedText.isNullOrBlank()) {
            Text(
                text = translatedText,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .combinedClickable(
                        onClick = SeekToLyricHaptic(haptic, { ms -> onAction(item.copy(timestampMs = ms)) }, item, totalOffset),
                        onLongClick = onLongClick,
                    ),
                color = HunterTextSecondary,
                fontSize = 16.sp,
                lineHeight = 21.sp,
            )
        }
    }
}

/** A break without words: three dots that breathe while the break is being played. */
@Composable
internal fun InstrumentalRow(isActive: Boolean, onClick: () -> Unit, isPlaying: Boolean) {
    // The infinite transition exists only while the break is active and playing; otherwise a fixed
    // value is used, full when active but paused and 0.35 when inactive.
    val breathing = if (isActive && isPlaying) {
        rememberInfiniteTransition(label = "instrumental").animateFloat(
            initialValue = 0.35f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
            label = "instrumentalDots",
        ).value
    } else {
        if (isActive) 1f else 0.35f
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each dot trails the one before by 0.12 alpha, clamped to 0.2..1, e.g. at breathing 0.35
        // the dots show 0.35, 0.23 and 0.2.
        repeat(3) { dot ->
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .alpha((breathing - dot * 0.12f).coerceIn(0.2f, 1f))
                    .clip(CircleShape)
                    .background(HunterTextPrimary)
            )
        }
    }
}

/** A line of lyrics without timing, with its translation under it. */
@Composable
internal fun PlainLyricRow(item: LyricLine, translatedText: String?) {
    // Untimed rows have no highlight, dimming or click, so they look the same at every playback
    // position.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp)) {
        Text(
            text = item.words,
            color = HunterTextPrimary.copy(alpha = 0.9f),
            fontSize = 20.sp,
            lineHeight = 27.sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (!translatedText.isNullOrBlank()) {
            Text(
                text = translatedText,
                modifier = Modifier.padding(top = 3.dp),
                color = HunterTextHint,
                fontSize = 15.sp,
                lineHeight = 20.sp,
            )
        }
    }
}
