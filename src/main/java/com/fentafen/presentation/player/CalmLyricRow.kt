package com.fentafen.presentation.player

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.domain.model.LyricLine
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary

/**
 * A quiet lyric row for the lyrics column beside the player: the active line fills with the accent
 * from left to right as [highlightProgress] runs from 0 to 1, the other lines stay dimmed.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun CalmLyricRow(
    line: LyricLine,
    isActive: Boolean,
    highlightProgress: Float,
    translation: String?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Inactive lines fade to half opacity, and every change animates over 240 ms.
    val alpha by animateFloatAsState(if (isActive) 1f else 0.5f, tween(240), label = "calmLyricAlpha")
    // A hard stop at the progress point: sung text in the accent, the rest in plain white.
    val fill = Brush.horizontalGradient(
        0f to HunterAccent,
        highlightProgress to HunterAccent,
        highlightProgress to HunterTextPrimary,
        1f to HunterTextPrimary,
    )
    // Clip comes before the click handler, so the ripple keeps the rounded shape. The padding sits
    // inside the clickable area, so the whole padded row reacts. Alpha dims both the line and its
    // translation.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .alpha(alpha)
    ) {
        // Only the active line uses the gradient brush. For example, a highlightProgress of 0.4
        // paints the left 40% of the text width in the accent and the rest in white.
        Text(
            text = line.words,
            style = if (isActive) TextStyle(brush = fill) else TextStyle(color = HunterTextPrimary),
            fontSize = if (isActive) 21.sp else 18.sp,
            lineHeight = 26.sp,
            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium,
        )
        // A null or blank translation adds no second line.
        if (!translation.isNullOrBlank()) {
            Text(
                text = translation,
                color = if (isActive) HunterTextHint else HunterTextHint.copy(alpha = 0.8f),
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

/** Reads the active line index held by the lyrics column. */
internal fun getActiveIndex(activeIndex: State<Int>): Int = activeIndex.value

/** Marks the line picked for the lyric card. */
internal fun setSelectedLineIndex(selectedLineIndex: MutableIntState, index: Int) {
    selectedLineIndex.intValue = index
}

/**
 * Opens or closes the lyric card dialog.
 */
internal fun setShowStoryCard(showStoryCard: MutableState<Boolean>, show: Boolean) {
    showStoryCard.value = show
}

/** Stamps the last touch on the lyrics column (uptime ms). */
internal fun setLastInteractionMs(lastInteractionMs: MutableLongState, uptimeMs: Long) {
    lastInteractionMs.longValue = uptimeMs
}
