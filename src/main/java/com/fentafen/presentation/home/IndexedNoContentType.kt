/*
 * Index-to-content-type function that returns null for every item, but still indexes items so an
 * out-of-range index throws.
 */
package com.fentafen.presentation.home

internal class IndexedNoContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
