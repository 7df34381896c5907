/*
 * Gives the item key for a list index by passing that element to key.
 */
package com.fentafen.presentation.search

class ListItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
