/*
 * Turns a list index into a list key by applying key to the track at that index.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal class TrendingItemKey(
    private val key: (Track) -> Any,
    private val items: List<Track>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
