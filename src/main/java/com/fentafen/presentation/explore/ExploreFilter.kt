package com.fentafen.presentation.explore

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** One Discover filter: [id] is what ExploreState.selectedFilter holds, [label] what the chip shows. */
data class ExploreFilter(val id: String, val label: String)

/**
 * The filter row, in order. "ALL" shows every shelf, "DECADES" the time machine, and every other id
 * the one shelf keyed with it in DiscoverHub. Ids must stay unique: they key the chips.
 */
val EXPLORE_FILTERS = listOf(
    ExploreFilter("ALL", "All"),
    ExploreFilter("RELEASES", "Releases"),
    ExploreFilter("CHARTS", "Charts"),
    ExploreFilter("VIRAL", "Viral"),
    ExploreFilter("DECADES", "Decades"),
)

/** The chip of [filter], drawn by DiscoverHubFilterItem; a tap passes the filter's id on. */
@Composable
fun LazyItemScope.ExploreFilterChip(filter: ExploreFilter, selected: String, onFilterSelected: (String) -> Unit) {
    /**
     * DiscoverHubFilterItem builds a lazy-item renderer over a list. Wrapping this one filter and
     * calling it at index 0 with this scope draws just its chip.
     */
    DiscoverHubFilterItem(listOf(filter), selected) { onFilterSelected(it.id) }(this, 0)
}

/**
 * The chip's text, which is the filter's label only.
 */
@Composable
internal fun FilterChipLabel(filter: ExploreFilter) {
    Text(filter.label)
}
