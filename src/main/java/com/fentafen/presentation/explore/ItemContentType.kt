package com.fentafen.presentation.explore

/**
 * Every item gets a null content type, so all items share one type.
 */
internal class ItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Reads the item at the index, but no content type is reported.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
