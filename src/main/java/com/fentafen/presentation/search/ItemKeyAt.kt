/*
 * Gives the item key for an array index by passing that slot's item to key.
 */
package com.fentafen.presentation.search

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: Array<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
