/*
 * Pairs an artist id with a name, both empty strings by default.
 */
package com.fentafen.data.remote

data class EchoSaavnArtistItem(
    val id: String = "",
    val name: String = ""
)
