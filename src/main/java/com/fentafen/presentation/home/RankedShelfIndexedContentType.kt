/*
 * Gives each index a null content type; indexing items first still throws on out-of-range indexes.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal class RankedShelfIndexedContentType(
    private val items: List<Track>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
