/*
 * Holds a total count and a list of artist search results, both empty by default.
 */
package com.fentafen.data.remote

data class EchoSaavnArtistSearchData(
    val total: Int = 0,
    val results: List<EchoSaavnArtistSearchItem> = emptyList()
)
