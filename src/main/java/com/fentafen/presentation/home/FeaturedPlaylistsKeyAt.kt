package com.fentafen.presentation.home

/**
 * Throws IndexOutOfBoundsException when index is outside items; indices must match the list.
 */
class FeaturedPlaylistsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
