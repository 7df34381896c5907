package com.fentafen.presentation.home

internal class IndexedItemKeyLookup(
    private val key: (Int, Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Passes both index and item, for keys that depend on position.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
