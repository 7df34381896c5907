/*
 * Returns null as the content type for every index, and the items lookup still throws when the
 * index is out of range.
 */
package com.fentafen.presentation.artist

import com.fentafen.domain.model.Track

internal class IndexedItemNoType(
    private val items: List<Track>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
