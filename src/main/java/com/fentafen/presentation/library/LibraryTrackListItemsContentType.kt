package com.fentafen.presentation.library

class LibraryTrackListItemsContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Reads the item only so a bad index throws like the key function does; null gives every row
     * the same content type.
     */
    override fun invoke(index: Int): Any? {
        // All rows share a single content type.
        items[index]
        return null
    }
}
