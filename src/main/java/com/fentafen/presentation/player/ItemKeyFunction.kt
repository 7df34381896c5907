/*
 * Turns an index into a key by handing the index and its item to key.
 */
package com.fentafen.presentation.player

internal class ItemKeyFunction(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
