/*
 * Turns a list index into a content type by passing the track at that index to contentType.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal class TrendingItemContentType(
    private val contentType: (Track) -> Any?,
    private val items: List<Track>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
