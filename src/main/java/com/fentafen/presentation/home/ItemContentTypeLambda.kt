/*
 * Maps a list index to its item's content type through the given item function.
 */
package com.fentafen.presentation.home

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
