/*
 * Adapts a per-track key function into an index-based key lookup over items.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal class QuickPicksKeyLookup(
    private val key: (Track) -> Any,
    private val items: List<Track>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
