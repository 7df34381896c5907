/*
 * Adapts a per-item span lambda into the index-based span function a Compose lazy grid takes.
 */
package com.fentafen.presentation.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws from List.get.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan =
        span(scope, items[i])
}
