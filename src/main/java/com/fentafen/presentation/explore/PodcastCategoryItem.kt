/*
 * Draws one selectable category chip for a lazy list, reading the chosen category and the query
 * from shared MutableState holders supplied by the caller.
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

internal class PodcastCategoryItem(
    private val items: List<String>,
    private val selectedCategory: MutableState<String>,
    private val query: MutableState<String>
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val category = items[index]
                // Reading selectedCategory.value here makes the chip recompose whenever the shared
                // selection changes; this flag then drives the background, text color and weight.
                val selected = selectedCategory.value == category
                // Keyed on category, so one click action object is kept across recompositions and
                // rebuilt only when this index shows a different category.
                val onClick = remember(category) {
                    PodcastCategoryClickAction(category, selectedCategory, query)
                }
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (selected) Color.White else Color(0xFF1A1A1A))
                        .clickable(onClick = onClick)
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = category,
                        color = if (selected) Color.Black else Color.White,
                        fontSize = 12.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                    )
                }
        
    }
}
