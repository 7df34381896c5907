/*
 * Maps a list index to contentType of the item at that index.
 */
package com.fentafen.presentation.explore

internal class PodcastsItemContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int) = contentType(items[i])
}
