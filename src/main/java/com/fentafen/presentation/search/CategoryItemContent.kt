/*
 * Draws one category chip for a lazy list row, looking the category up by index. It is styled
 * white with bold black text when it matches the selected category in the search state, and
 * otherwise as a card-coloured chip with a faint border. Tapping it forwards the category to the
 * view model through CategorySelectAction.
 */
package com.fentafen.presentation.search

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.theme.HunterCard

class CategoryItemContent(
    private val items: Array<Any?>,
    private val viewModel: SearchViewModel,
    private val state: State<SearchState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the slot at this index holds anything but a SearchCategory.
        val category = items[index] as SearchCategory
        // Reading the state here during composition means a change of selected category recomposes
        // the chip.
        val isSelected = state.value.selectedCategory == category
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(if (isSelected) Color.White else HunterCard)
                .border(1.dp, if (isSelected) Color.White else Color.White.copy(alpha = 0.08f), RoundedCornerShape(16.dp))
                .clickable(onClick = remember(viewModel, category.ordinal) { CategorySelectAction(viewModel, category) })
                .padding(horizontal = 14.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = category.label, color = if (isSelected) Color.Black else Color.White,
                fontSize = 12.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
            )
        }
    }
}
