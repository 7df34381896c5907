package com.fentafen.presentation.mood

internal class IndexedItemContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An index outside items throws here too.
     */
    override fun invoke(index: Int): Any? {
        // The item is read for its index check only; no content type is given.
        items[index]
        return null
    }
}
