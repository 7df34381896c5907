/*
 * Derives a lazy list key from each index and its item.
 */
package com.fentafen.presentation.lyrics

class LyricItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
