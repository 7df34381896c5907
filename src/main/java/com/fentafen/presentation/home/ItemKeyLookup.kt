package com.fentafen.presentation.home

internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Maps a list index to the key computed from the item there.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
