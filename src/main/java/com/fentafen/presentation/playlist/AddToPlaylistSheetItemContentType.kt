/*
 * Gives every playlist row the same null content type after an index lookup.
 */
package com.fentafen.presentation.playlist

class AddToPlaylistSheetItemContentType(private val items: List<com.fentafen.data.local.db.PlaylistEntity>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
}
}
