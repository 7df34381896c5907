/*
 * Produces a lazy-list key for an index by applying key to the string at that index; out-of-range
 * indices throw.
 */
package com.fentafen.presentation.home

internal class SuggestionKeyFunction(
    private val key: Function1<String, Any>,
    private val items: List<String>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
