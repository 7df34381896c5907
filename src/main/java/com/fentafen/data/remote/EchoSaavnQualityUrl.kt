/*
 * Pairs a quality string with a URL string, both empty by default.
 */
package com.fentafen.data.remote

data class EchoSaavnQualityUrl(
    val quality: String = "",
    val url: String = ""
)
