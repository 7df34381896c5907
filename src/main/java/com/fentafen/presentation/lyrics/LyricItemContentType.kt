/*
 * Gives a null content type for every lyric list index.
 */
package com.fentafen.presentation.lyrics

class LyricItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items still throws here.
        items[index]
        return null
    }
}
