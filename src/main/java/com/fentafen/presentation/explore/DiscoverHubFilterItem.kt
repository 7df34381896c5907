/*
 * Renders the filter at a lazy-list index as a pill-shaped chip. The caller holds the selection as
 * an id string, and a chip shows as selected when its filter's id equals it. Clicks only report
 * the filter through onFilterSelected and do not change the selection here.
 */
package com.fentafen.presentation.explore

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary

internal class DiscoverHubFilterItem(
    private val items: List<ExploreFilter>,
    private val selected: String,
    private val onFilterSelected: (ExploreFilter) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, so the list's item count has to equal items.size.
        val item: ExploreFilter = items[index]
        FilterChip(
            selected = item.id == selected,
            onClick = { onFilterSelected(item) },
            label = { FilterChipLabel(item) },
            shape = CircleShape,
            colors = FilterChipDefaults.filterChipColors(
                containerColor = Color.Transparent,
                labelColor = HunterTextSecondary,
                selectedContainerColor = HunterAccent.copy(alpha = 0.13f),
                selectedLabelColor = HunterTextPrimary,
            ),
            border = null,
        )
    }
}
