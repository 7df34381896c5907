package com.fentafen.presentation.home

/**
 * The index must lie within items; an index outside it throws IndexOutOfBoundsException.
 */
internal class RecentContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Maps a list index to the content type computed from the item there.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
