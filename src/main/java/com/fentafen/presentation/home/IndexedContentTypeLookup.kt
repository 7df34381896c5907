package com.fentafen.presentation.home

/**
 * Adapts a two-argument content type to a lazy-list lookup by index. The index must lie within
 * items.
 */
internal class IndexedContentTypeLookup(
    private val contentType: (Int, Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Passes both index and item, for content types that depend on position.
     */
    override fun invoke(index: Int): Any? = contentType(index, items[index])
}
