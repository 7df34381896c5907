/*
 * Renders one selectable skin option inside a lazy list, as a circular swatch above the skin's
 * name. The item at the given index is compared with ThemeManager.currentSkin, and that comparison
 * picks the swatch fill alpha, border, check mark or dot, and label color and weight. A click
 * passes the skin and themePrefs to a SetSkinAction that is remembered for each skin and prefs
 * pair.
 */
package com.fentafen.presentation.more

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.data.local.ThemeManager
import com.fentafen.data.local.ThemePrefs
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.Skin

/**
 * Holds the skin list and preferences so that one instance can render any index.
 */
internal class SkinItemContent(
    private val items: List<Skin>,
    private val themePrefs: ThemePrefs,
) {
    /**
     * The index must lie in 0 until items.size, otherwise items[index] throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val skin = items[index]
        // Selection uses equality with the global current skin, so any Skin equal to
        // ThemeManager.currentSkin is drawn as selected when this composes.
        val selected = skin == ThemeManager.currentSkin
        // Clip comes before selectable, so the press indication stays inside the 14dp rounded
        // corners. Padding comes after it, so the clickable area includes the vertical inset. The
        // click action is remembered with skin and themePrefs as keys, so recomposition reuses the
        // same instance until either of them changes.
        Column(
            modifier = Modifier
                .width(66.dp)
                .clip(RoundedCornerShape(14.dp))
                .selectable(
                    selected = selected,
                    role = Role.RadioButton,
                    onClick = remember(skin, themePrefs) { SetSkinAction(skin, themePrefs) },
                )
                .padding(vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 40dp circle. When selected it has accent fill at alpha 0.22 and a 2dp accent
            // border. Otherwise it has accent fill at alpha 0.10 and a 1dp white border at alpha
            // 0.10.
            Box(
                modifier =
                    Modifier
                        .size(40.dp)
                        .background(
                            skin.accent.copy(alpha = if (selected) 0.22f else 0.10f),
                            CircleShape,
                        )
                        .border(
                            width = if (selected) 2.dp else 1.dp,
                            color = if (selected) skin.accent else Color.White.copy(alpha = 0.10f),
                            shape = CircleShape,
                        ),
                contentAlignment = Alignment.Center,
            ) {
                // The selected skin shows an accent check mark, and every other skin shows a solid
                // 12dp accent dot instead.
                if (selected) {
                    // contentDescription is null, so the selected state reaches accessibility only
                    // through the selectable modifier's semantics.
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(19.dp),
                        tint = skin.accent,
                    )
                } else {
                    Box(Modifier.size(12.dp).background(skin.accent, CircleShape))
                }
            }
            // The label is emphasized only when selected, with the primary color and SemiBold
            // weight; otherwise it uses the hint color and Normal weight.
            Text(
                text = skin.displayName,
                color = if (selected) HunterTextPrimary else HunterTextHint,
                fontSize = 10.5.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}
