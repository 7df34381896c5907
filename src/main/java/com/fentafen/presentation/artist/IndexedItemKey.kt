/*
 * Lazy-list key provider that maps an index to key(index, track), using the track at that index.
 */
package com.fentafen.presentation.artist

import com.fentafen.domain.model.Track

internal class IndexedItemKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
