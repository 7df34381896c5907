/*
 * Maps an index to a lazy-list key by applying key to items at that index; bad indices throw.
 */
package com.fentafen.presentation.home

internal class TrailingKeyFunction(
    private val key: Function1<String, Any>,
    private val items: List<String>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
