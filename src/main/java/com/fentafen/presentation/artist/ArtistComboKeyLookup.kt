/*
 * Maps a list index to the key of the combo stored there.
 */
package com.fentafen.presentation.artist

internal class ArtistComboKeyLookup(
    private val key: (ArtistCombo) -> Any,
    private val items: List<ArtistCombo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
