/*
 * Draws one selectable audio-quality tier chip in a lazy list, taking the tier name from a fixed
 * list by index. It decides selection by comparing that name with a shared mutable state. The same
 * state, the tier and the preferences go to a SetAudioQualityAction, which becomes the chip's
 * click handler. The selection flag alone sets the fill, border, text colour and font weight.
 */
package com.fentafen.presentation.more

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary

class MoreScreenTierItem(
    private val items: List<String>,
    private val qualityPrefs: SharedPreferences,
    private val audioQuality: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val tier = items[index]
        // The match is exact string equality, so a stored value spelled differently from every
        // tier leaves no chip selected.
        val selected = audioQuality.value == tier
        val shape = RoundedCornerShape(12.dp)
        val onTierSelected =
            remember(tier, qualityPrefs) {
                SetAudioQualityAction(tier, qualityPrefs, audioQuality)
            }
        // Clipping comes before background and the click area, so both the fill and the ripple
        // follow the rounded corners; padding is applied last, so it sits inside the clickable
        // area.
        Box(
            modifier =
                Modifier
                    .clip(shape)
                    .background(if (selected) HunterAccent.copy(alpha = 0.16f) else Color.White.copy(alpha = 0.04f))
                    .border(
                        width = 1.dp,
                        color = if (selected) HunterAccent.copy(alpha = 0.55f) else Color.White.copy(alpha = 0.07f),
                        shape = shape,
                    ).selectable(
                        selected = selected,
                        role = Role.RadioButton,
                        onClick = onTierSelected,
                    ).padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            Text(
                text = if (tier == "Maximum") "Best" else tier,
                color = if (selected) HunterTextPrimary else HunterTextSecondary,
                fontSize = 12.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}
