/*
 * Renders one row of a lazy list of search suggestion strings: a search icon, the string, and a
 * small trailing arrow icon. The string list and SearchViewModel are captured at construction, and
 * invoke receives the row index. The whole row is the only tap target, so tapping anywhere in it
 * runs one SuggestionClick handler built from the view model and that string.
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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

import com.fentafen.presentation.search.SearchViewModel
import com.fentafen.theme.HunterTextSecondary

internal class SuggestionItemContent(
    private val items: List<String>,
    private val searchViewModel: SearchViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if the index is out of range, so the lazy list's count must match
        // this list.
        val item = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(searchViewModel, item) {
                    // remember keyed on the view model and string rebuilds the handler only when
                    // the row shows a different string or view model.
                    SuggestionClick(searchViewModel, item)
                })
                .padding(vertical = 12.dp),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.Search,
                null,
                Modifier.size(18.dp),
                HunterTextSecondary
            )
            Spacer(Modifier.width(14.dp))
            Text(
                item,
                Modifier.weight(1f),
                Color.White,
                fontSize = 14.sp
            )
            // Both icons pass a null content description, so only the text is exposed to
            // accessibility services.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                null,
                Modifier.size(14.dp),
                HunterTextSecondary
            )
        }
    }
}
