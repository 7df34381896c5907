/*
 * Maps a list index to the content type of the combo stored there.
 */
package com.fentafen.presentation.artist

internal class ArtistComboTypeLookup(
    private val contentType: (ArtistCombo) -> Any?,
    private val items: List<ArtistCombo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
