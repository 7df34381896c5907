/*
 * Adapts a per-string content-type function to the index-based form that a lazy list calls, by
 * looking the index up in items.
 */
package com.fentafen.presentation.home

internal class SuggestionContentTypeFunction(
    private val contentType: Function1<String, Any?>,
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
