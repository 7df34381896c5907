/*
 * Renders one lyric row of a lazy list by picking one of three layouts from the line and the
 * lyrics mode, and wires the row's taps and long presses to small action objects. Taps on
 * instrumental and synced lines send the line back through onLyricClick with its time shifted by
 * totalOffset, while taps on plain lines do nothing. Long presses toggle the row index in the
 * shared selectedLineIndices set and raise showStoryCardDialog once that set is non-empty. The
 * caller passes in and keeps the shared state: the selection set, the dialog flag, activeIndex,
 * positionState and translations.
 */
package com.fentafen.presentation.lyrics

import androidx.compose.foundation.Indication
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.fentafen.domain.model.LyricLine

/**
 * Encapsulates the LazyColumn item lambda for the lyrics list.
 */
class SyncedLyricsItem(
    private val items: List<LyricLine>,
    private val haptic: HapticFeedback,
    private val onLyricClick: (LyricLine) -> Unit,
    private val totalOffset: Long,
    private val isPlaying: Boolean,
    private val isSyncedLyrics: Boolean,
    private val selectedLineIndices: MutableState<Set<Int>>,
    private val showStoryCardDialog: MutableState<Boolean>,
    private val activeIndex: State<Int>,
    private val lyrics: List<LyricLine>,
    private val positionState: MutableLongState,
    private val accent: Color,
    private val translations: SnapshotStateMap<Int, String>,
    private val activeTargetLang: String?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Instrumental lines are checked first, so they get InstrumentalRow even when
        // isSyncedLyrics is false.
        if (item.isInstrumental) {
            val isActive = index == activeIndex.value
            // Keyed on the captured values, so the same action object survives recompositions and
            // is rebuilt only when the haptic, callback, line or offset changes.
            val onClick = remember(haptic, onLyricClick, item, totalOffset) {
                InstrumentalClickAction(haptic, onLyricClick, item, totalOffset)
            }
            InstrumentalRow(isActive, onClick, isPlaying)
        } else if (isSyncedLyrics) {
            val itemModifier = Modifier.fillMaxWidth()
            // In synced mode both gestures give haptic feedback: a long press toggles selection
            // and a tap seeks.
            val onSelect = remember(haptic, selectedLineIndices, index, showStoryCardDialog) {
                SelectLineAction(haptic, index, selectedLineIndices, showStoryCardDialog)
            }
            val onAction = remember(haptic, onLyricClick, item, totalOffset) {
                LyricClickAction(haptic, onLyricClick, item, totalOffset)
            }
            val combinedModifier = itemModifier.combinedClickable(
                onLongClick = onSelect,
                onClick = onAction,
            )
            Box(modifier = combinedModifier, contentAlignment = Alignment.TopStart) {
                // The row gets its own SelectLineAction, separate from the Box's long press, but
                // both toggle the same index in the same shared state.
                val onRowLongPress = remember(haptic, selectedLineIndices, index, showStoryCardDialog) {
                    SelectLineAction(haptic, index, selectedLineIndices, showStoryCardDialog)
                }
                SyncedLyricRow(
                    item = item,
                    itemIndex = index,
                    lyrics = lyrics,
                    isActive = index == activeIndex.value,
                    activeIndex = activeIndex.value,
                    positionState = positionState,
                    totalOffset = totalOffset,
                    accent = accent,
                    onAction = onLyricClick,
                    translatedText = translations[index].takeIf { activeTargetLang != null },
                    onLongClick = onRowLongPress,
                )
            }
        } else {
            val itemModifier = Modifier.fillMaxWidth()
            // Plain lyrics have no timing. A tap does nothing through EmptyLyricAction, the null
            // indication turns off the press feedback, and only a long press does work, toggling
            // selection without haptic feedback.
            val interactionSource = remember { MutableInteractionSource() }
            val nullIndication: Indication? = null
            val onSelect = remember(selectedLineIndices, index, showStoryCardDialog) {
                ToggleSelectionAction(index, selectedLineIndices, showStoryCardDialog)
            }
            val onAction = remember { EmptyLyricAction }
            val combinedModifier = itemModifier.combinedClickable(
                interactionSource = interactionSource,
                indication = nullIndication,
                onLongClick = onSelect,
                onClick = onAction,
            )
            Box(modifier = combinedModifier, contentAlignment = Alignment.TopStart) {
                PlainLyricRow(
                    item = item,
                    translatedText = translations[index].takeIf { activeTargetLang != null },
                )
            }
        }
    }

}

private class SelectLineAction(
    private val haptic: HapticFeedback,
    private val index: Int,
    private val selectedLineIndices: MutableState<Set<Int>>,
    private val showStoryCardDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        val current = selectedLineIndices.value
        val updated = if (index in current) {
            current - index
        } else {
            current + index
        }
        selectedLineIndices.value = updated
        if (updated.isNotEmpty() && !showStoryCardDialog.value) {
            showStoryCardDialog.value = true
        }
    }
}

/**
 * Uses the same toggle and dialog rule as SelectLineAction, minus the haptic pulse, and serves the
 * plain lyrics layout.
 */
private class ToggleSelectionAction(
    private val index: Int,
    private val selectedLineIndices: MutableState<Set<Int>>,
    private val showStoryCardDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val current = selectedLineIndices.value
        val updated = if (index in current) {
            current - index
        } else {
            current + index
        }
        selectedLineIndices.value = updated
        if (updated.isNotEmpty() && !showStoryCardDialog.value) {
            showStoryCardDialog.value = true
        }
    }
}

/**
 * Handles a tap on an instrumental row: a LongPress haptic pulse, then onLyricClick with a copied
 * line, which leaves the stored item unchanged.
 */
private class InstrumentalClickAction(
    private val haptic: HapticFeedback,
    private val onLyricClick: (LyricLine) -> Unit,
    private val item: LyricLine,
    private val totalOffset: Long,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // The line time is shifted back by totalOffset into player time before the callback, so a
        // tap on 1000 ms with an offset of 250 ms reports 750 ms; an early line clamps to 0.
        onLyricClick(item.copy(timestampMs = (item.timestampMs - totalOffset).coerceAtLeast(0L)))
    }
}

/**
 * Handles a tap on a synced row and is built through remember in invoke, so one instance serves a
 * line until its keys change.
 */
private class LyricClickAction(
    private val haptic: HapticFeedback,
    private val onLyricClick: (LyricLine) -> Unit,
    private val item: LyricLine,
    private val totalOffset: Long,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Same shift as the instrumental tap: the callback gets timestampMs minus totalOffset, never
        // the raw line time.
        onLyricClick(item.copy(timestampMs = (item.timestampMs - totalOffset).coerceAtLeast(0L)))
    }
}

/**
 * Provides the no-op tap handler for plain rows; as an object, the remembered value is the same
 * instance for every plain row.
 */
private object EmptyLyricAction : () -> Unit {
    override fun invoke() {}
}
