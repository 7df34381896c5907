/*
 * Draws one search suggestion at a given index as a full-width clickable row: a search icon, the
 * suggestion text, then a faint arrow icon labelled "Fill Query". The row's only click handler is
 * a remembered SearchSuggestionClick built from dismissKeyboard, viewModel and the suggestion
 * text.
 */
package com.fentafen.presentation.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NorthWest
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.theme.HunterTextSecondary

@Suppress("FunctionName")
internal class SuggestionItem(
    private val items: List<String>,
    private val dismissKeyboard: () -> Unit,
    private val viewModel: SearchViewModel,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be inside items or this throws, so the list must be sized from the same
        // items.
        val suggestion = items[index]
        // All three inputs are keys, so a changed suggestion at this index gets a new handler
        // instead of reusing the old text.
        val onSuggestionClick = remember(dismissKeyboard, viewModel, suggestion) {
            SearchSuggestionClick(dismissKeyboard, viewModel, suggestion)
        }
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onSuggestionClick)
                .padding(horizontal = 16.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = HunterTextSecondary,
            )
            Spacer(Modifier.width(14.dp))
            // Weight 1f gives the text all width left after the fixed icons and spacer, which
            // pushes the arrow to the row's end.
            Text(
                text = suggestion,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 14.sp,
            )
            // This icon has no click handler of its own, so tapping it triggers the row's click.
            Icon(
                imageVector = Icons.Default.NorthWest,
                contentDescription = "Fill Query",
                modifier = Modifier.size(14.dp),
                tint = HunterTextSecondary.copy(alpha = 0.5f),
            )
        }
    }
}
