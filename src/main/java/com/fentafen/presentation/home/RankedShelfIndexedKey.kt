/*
 * Turns a list index into a key by passing the index and the track at that index to key.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal class RankedShelfIndexedKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
