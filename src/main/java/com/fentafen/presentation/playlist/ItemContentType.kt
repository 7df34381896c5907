/*
 * Maps an index to the content type of the item at that index.
 */
package com.fentafen.presentation.playlist

class ItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override operator fun invoke(i: Int) = contentType(items[i])
}
