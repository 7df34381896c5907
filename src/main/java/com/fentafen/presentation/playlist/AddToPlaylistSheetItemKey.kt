/*
 * Builds each row's lazy-list key by passing the index and its playlist to the key function.
 */
package com.fentafen.presentation.playlist

class AddToPlaylistSheetItemKey(private val key: (Int, com.fentafen.data.local.db.PlaylistEntity) -> Any, private val items: List<com.fentafen.data.local.db.PlaylistEntity>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
}
}
