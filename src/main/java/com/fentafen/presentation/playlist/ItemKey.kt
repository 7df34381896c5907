/*
 * Maps an index to the key computed for the item at that index.
 */
package com.fentafen.presentation.playlist

class ItemKey(private val key: (Any?) -> Any, private val items: List<Any>) : (Int) -> Any {
    override operator fun invoke(i: Int) = key(items[i])
}
