package com.fentafen.presentation.player

internal class ItemContentTypeFunction(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        // Indexes the item so a bad index still throws, yet always returns null.
        items[p1]
        return null
    }
}
