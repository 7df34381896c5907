/*
 * Maps a list index to the key of the item there.
 */
package com.fentafen.presentation.explore

internal class PodcastsItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
