/*
 * Gives every in-range lyric index a null content type; other indices throw.
 */
package com.fentafen.presentation.player

import com.fentafen.domain.model.LyricLine

class ItemsIndexedContentTypeLambda(
    private val items: List<LyricLine>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
