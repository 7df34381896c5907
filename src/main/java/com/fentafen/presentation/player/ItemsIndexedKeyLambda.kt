/*
 * Gets an item key by calling key with the index and the line at it.
 */
package com.fentafen.presentation.player

import com.fentafen.domain.model.LyricLine

class ItemsIndexedKeyLambda(
    private val key: (Int, LyricLine) -> Any,
    private val items: List<LyricLine>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
