package com.fentafen.presentation.history

/**
 * Reads items[index] only so a bad index throws, then reports no content type.
 */
class ItemsIndexedContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    // No content type is used; the item is only read to check the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
