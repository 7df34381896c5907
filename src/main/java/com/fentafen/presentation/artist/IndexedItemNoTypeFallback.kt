/*
 * Private provider that returns null for any index, and items[index] still throws when the index
 * is out of range.
 */
package com.fentafen.presentation.artist

import com.fentafen.domain.model.Track

private class IndexedItemNoTypeFallback(
    private val items: List<Track>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
