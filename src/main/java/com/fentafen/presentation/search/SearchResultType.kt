package com.fentafen.presentation.search

// Content type lookup: every item shares the null content type.
internal class SearchResultType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item keeps the out-of-range check; the value itself is ignored.
        items[index]
        return null
    }
}
