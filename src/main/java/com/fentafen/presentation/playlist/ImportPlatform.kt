/*
 * Plain value holder whose data class equality and copy cover all four fields.
 */
package com.fentafen.presentation.playlist

data class ImportPlatform(
    val id: String,
    val name: String,
    val iconEmoji: String,
    val placeholder: String
)
