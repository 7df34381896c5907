/*
 * Gives the content type for a list index by passing that element to contentType.
 */
package com.fentafen.presentation.search

class ListItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
