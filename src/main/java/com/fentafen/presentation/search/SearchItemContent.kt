/*
 * Renders one recent-search row, showing its position, a history icon, the query text and a remove
 * button. An instance holds the list, a keyboard-dismiss callback and the view model, and is
 * invoked once per index. Tapping the row runs QuerySubmitAction, and the button runs
 * RecentQueryRemoveAction, both for that row's query.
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
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.theme.HunterTextSecondary

internal class SearchItemContent(
    private val items: List<String>,
    private val dismissKeyboard: () -> Unit,
    private val viewModel: SearchViewModel
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Reads the list directly, so index must lie within items or this throws.
        val query = items[index]
        // The keys mean the click action is rebuilt only when the callback, view model or query
        // changes, not on every recomposition.
        val submitQuery = remember(dismissKeyboard, viewModel, query) {
            QuerySubmitAction(dismissKeyboard, viewModel, query)
        }
        Row(
            modifier = Modifier.fillMaxWidth().clickable { submitQuery() }.padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Counts from one, so index 0 shows "1". The fixed width keeps the following icons
            // lined up across rows.
            Text(
                text = "${index + 1}",
                modifier = Modifier.width(20.dp),
                color = HunterTextSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            Icon(
                imageVector = Icons.Default.History,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = HunterTextSecondary
            )
            Spacer(modifier = Modifier.width(12.dp))
            // Takes the leftover width so the remove button stays on screen, and long queries are
            // cut to one line with an ellipsis.
            Text(
                modifier = Modifier.weight(1f),
                text = query,
                color = Color.White,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Keyed only on view model and query because removal does not use the keyboard
            // callback.
            val onClear = remember(viewModel, query) { RecentQueryRemoveAction(viewModel, query) }
            IconButton(
                onClick = onClear, modifier = Modifier.size(28.dp),
                content = ComposableSingletonsSearchScreenKt.removeIcon
            )
        }
    }
}
