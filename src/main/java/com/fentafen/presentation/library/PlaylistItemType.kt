/*
 * Gives every index a null content type, after indexing the list to check bounds.
 */
package com.fentafen.presentation.library


class PlaylistItemType(
    private val items: List<Pair<String, Long>>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? { items[index]; return null }
}
