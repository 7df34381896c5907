package com.fentafen.presentation.playlist

// Default content type for itemsIndexed: no content type for any item.
class ItemsIndexedContentTypeLambda<T>(
    val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Indexing still throws on an out-of-range index even though every type is null.
        items[index]
        return null
    }
}
