/*
 * Resolves an index to contentType(items[index]), reading the list each time it is called.
 */
package com.fentafen.presentation.home

class PlaylistGridContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
