/*
 * Private index-to-key provider that fetches the track at index, then returns key(index, track)
 * for it.
 */
package com.fentafen.presentation.artist

import com.fentafen.domain.model.Track

private class IndexedItemKeyFallback(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val track: Track = items[index]
        return key(
            index,
            track
        )
    }
}
