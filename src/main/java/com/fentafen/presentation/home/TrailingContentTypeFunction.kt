/*
 * Adapts a per-string content-type function to the index-based form a lazy list calls, by reading
 * the string at that index.
 */
package com.fentafen.presentation.home

internal class TrailingContentTypeFunction(
    private val contentType: Function1<String, Any?>,
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
