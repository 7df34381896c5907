/*
 * Draws one chip in an equalizer preset list, picking its background, border, text weight and
 * colour by comparing the preset's name with a shared selected-name state. Tapping the chip works
 * only while the shared enabled state is true, and it passes the preset name to
 * AudioFxManager.applyPreset. The chip never marks itself selected, so the highlight changes only
 * once selectedPresetState holds the new name.
 */
package com.fentafen.presentation.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.core.audio.AudioFxManager
import com.fentafen.core.audio.EqPreset

/** Renders one selectable preset chip of the equalizer's preset row. */
internal class EqualizerSheetItemContent(
    private val items: List<EqPreset>,
    private val audioFxManager: AudioFxManager,
    private val selectedPresetState: State<String>,
    private val isEnabledState: State<Boolean>
) {
    /**
     * The scope parameter is unused; index must be below items.size or the lookup throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val preset = items[index]
        // Presets are matched by name, so two presets with the same name would both be drawn as
        // selected.
        val selected = selectedPresetState.value == preset.name
        // Both State values are read during composition, so a change to the selected name or the
        // enabled flag recomposes this chip with new colours and clickability.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(
                    if (selected) Color(0xFF7C3AED).copy(alpha = 0.35f) else Color.White.copy(
                        alpha = 0.05f
                    )
                )
                .border(
                    1.dp,
                    if (selected) Color(0xFFC084FC) else Color.White.copy(alpha = 0.1f),
                    RoundedCornerShape(12.dp)
                )
                .clickable(
                    enabled = isEnabledState.value
                ) { audioFxManager.applyPreset(preset.name) }
                .padding(horizontal = 12.dp, vertical = 7.dp)
        ) {
            // The text weight and colour also change with selection, so selection is signalled by
            // more than the background and border.
            Text(
                preset.name,
                fontSize = 12.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                color = if (selected) Color(0xFFE879F9) else Color.White.copy(alpha = 0.8f)
            )
        }
    }
}
