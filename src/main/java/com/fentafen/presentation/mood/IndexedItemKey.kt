/*
 * Turns an index into a key by passing it and its item to key.
 */
package com.fentafen.presentation.mood

internal class IndexedItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
