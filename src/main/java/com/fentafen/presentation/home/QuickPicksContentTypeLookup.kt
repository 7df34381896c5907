/*
 * Adapts a per-track content-type function into an index lookup over a fixed track list.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal class QuickPicksContentTypeLookup(
    private val contentType: (Track) -> Any?,
    private val items: List<Track>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
