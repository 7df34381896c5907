/*
 * Adapts an item-level content-type function into an index-based lookup over a fixed list.
 */
package com.fentafen.presentation.player

internal class EqualizerSheetContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
