/*
 * Gives the content type for an array index by passing that slot's item to contentType.
 */
package com.fentafen.presentation.search

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: Array<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
