package com.fentafen.presentation.playlist

// Key lambda used by itemsIndexed(key = ...): maps an index to the key of that item.
class ItemsIndexedKeyLambda<T>(
    val key: (index: Int, T) -> Any,
    val items: List<T>,
) : Function1<Int, Any> {
    /**
     * Index must be within items, otherwise items[index] throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
