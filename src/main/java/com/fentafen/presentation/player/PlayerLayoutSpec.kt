/*
 * Three boolean layout flags, compared and copied as a data class.
 */
package com.fentafen.presentation.player

internal data class PlayerLayoutSpec(
    val sideBySide: Boolean,
    val showArtwork: Boolean,
    val compact: Boolean
)
