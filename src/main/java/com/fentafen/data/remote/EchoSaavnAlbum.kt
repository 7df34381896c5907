/*
 * Holds one album record; every field has a default, so absent values become empty.
 */
package com.fentafen.data.remote

/**
 * Only year may be null; image defaults to an empty list.
 */
data class EchoSaavnAlbum(val id: String = "", val name: String = "", val year: String? = null, val image: List<EchoSaavnQualityUrl> = emptyList())
