/*
 * Builds each row's lazy-list key by passing its index and query to key.
 */
package com.fentafen.presentation.search

internal class SearchItemKey(
    private val key: ((Int, String) -> Any),
    private val items: List<String>
) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
