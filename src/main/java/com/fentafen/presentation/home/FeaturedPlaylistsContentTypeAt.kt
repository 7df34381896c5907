/*
 * Looks up items[index] and returns contentType of it; an out-of-range index throws.
 */
package com.fentafen.presentation.home

class FeaturedPlaylistsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
