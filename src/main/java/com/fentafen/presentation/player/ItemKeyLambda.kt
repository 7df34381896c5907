/*
 * Turns a key function taking an index and a line into one taking only the index, by looking up
 * the line in items; an out-of-range index throws.
 */
package com.fentafen.presentation.player

import com.fentafen.domain.model.LyricLine

internal class ItemKeyLambda(
    private val key: (Int, LyricLine) -> Any,
    private val items: List<LyricLine>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
