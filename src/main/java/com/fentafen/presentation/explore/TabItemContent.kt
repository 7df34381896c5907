/*
 * Renders one pill-shaped tab label in a lazy list and makes it selectable. The shared
 * MutableState holds the selected index. Reading it here makes the item recompose when the
 * selection changes, and clicking an item writes its own index back through SelectTabAction. The
 * scope parameter is not used.
 */
package com.fentafen.presentation.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class TabItemContent(
    private val items: List<String>,
    private val selectedTab: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val label = items[index]
        // Selection is matched by position, so reordering the items list changes which label
        // appears selected.
        val isSelected = selectedTab.value == index

        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(if (isSelected) Color.White else Color(0xFF1A1A1A))
                .clickable(onClick = remember(index) { SelectTabAction(index, selectedTab) })
                .padding(horizontal = 14.dp, vertical = 7.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = label,
                color = if (isSelected) Color.Black else Color.White,
                fontSize = 12.5.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}
