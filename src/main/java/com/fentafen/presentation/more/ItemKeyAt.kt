/*
 * Turns a per-item key function into a key lookup by list index.
 */
package com.fentafen.presentation.more

internal class ItemKeyAt(
    private val items: List<Any?>,
    private val key: (Any?) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
