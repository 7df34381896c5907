package com.fentafen.presentation.player

import com.fentafen.domain.model.LyricLine

internal class ItemContentTypeLambda(
    private val items: List<LyricLine>,
) : (Int) -> Any? {
    /**
     * Always null content type; the list read still throws on an out-of-range index.
     */
    override fun invoke(index: Int): Any? {
        // Items share no content type; the lookup only checks the index.
        items[index]
        return null
    }
}
