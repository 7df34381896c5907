/*
 * Turns a list index into an item key via key(items[index]).
 */
package com.fentafen.presentation.explore

internal class DiscoverHubItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
