/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.fentafen.presentation.more

internal class ItemContentTypeAt(
    private val items: List<Any?>,
    private val contentType: (Any?) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
