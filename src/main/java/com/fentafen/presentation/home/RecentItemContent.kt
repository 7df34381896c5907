/*
 * Renders one row of a lazy list of recent search strings: a history icon, the string, and a
 * trailing remove button. The string list and SearchViewModel are fixed at construction, and
 * invoke is called with the row index for each item. Tapping the row and tapping the button each
 * wrap the same view model and string in a separate handler object.
 */
package com.fentafen.presentation.home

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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentafen.presentation.search.SearchViewModel
import com.fentafen.theme.HunterTextSecondary

internal class RecentItemContent(
    private val items: List<String>,
    private val searchViewModel: SearchViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside 0 until items.size throws IndexOutOfBoundsException, so the caller's
        // item count must come from this same list.
        val item = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(searchViewModel, item) {
                    // Keyed on the view model and string, remember reuses this handler across
                    // recompositions and builds a new one only when either key changes.
                    RecentSearchSelect(searchViewModel, item)
                })
                .padding(vertical = 10.dp),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.History,
                null,
                Modifier.size(18.dp),
                HunterTextSecondary
            )
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text the width left after the icon, spacer and 24 dp button, so
            // long strings cannot push the button out.
            Text(
                item,
                Modifier.weight(1f),
                Color.White,
                fontSize = 14.sp
            )
            IconButton(
                onClick = remember(searchViewModel, item) {
                    RecentSearchRemove(searchViewModel, item)
                },
                modifier = Modifier.size(24.dp),
                content = ComposableSingletonsHomeScreenKt.removeIcon
            )
        }
    }
}
