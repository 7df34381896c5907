/*
 * Gives every row the same null content type after indexing into items.
 */
package com.fentafen.presentation.search

internal class SearchItemContentType(private val items: List<String>): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
