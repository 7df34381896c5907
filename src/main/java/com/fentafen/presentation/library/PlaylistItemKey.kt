/*
 * Turns a key function into an index lookup, passing each index with its name-and-id pair.
 */
package com.fentafen.presentation.library


class PlaylistItemKey(
    private val key: (Int, Pair<String, Long>) -> Any,
    private val items: List<Pair<String, Long>>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
