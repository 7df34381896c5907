package com.fentafen.presentation.home

/**
 * Maps a position to its item's key; an index outside items throws.
 */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
