/*
 * Gives every index of items a null content type after looking up its item.
 */
package com.fentafen.presentation.player

internal class ItemContentTypeFunction(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
