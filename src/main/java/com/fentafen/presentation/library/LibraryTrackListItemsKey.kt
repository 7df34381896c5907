/*
 * Turns a key function that takes an index and its item into an index-only key function.
 */
package com.fentafen.presentation.library

class LibraryTrackListItemsKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
