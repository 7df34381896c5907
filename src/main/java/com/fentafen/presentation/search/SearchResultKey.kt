/*
 * Gives a lazy list a key per index by calling key with the index and that item.
 */
package com.fentafen.presentation.search

internal class SearchResultKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
