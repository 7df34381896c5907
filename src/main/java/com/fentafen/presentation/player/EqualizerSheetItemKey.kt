/*
 * Adapts an item key function into an index-based key lookup over a list.
 */
package com.fentafen.presentation.player

internal class EqualizerSheetItemKey(private val key: Function1<Any?, Any>, private val items: List<Any?>) :
    Function1<Int, Any> {
    override fun invoke(it: Int): Any = key(items[it])
}
