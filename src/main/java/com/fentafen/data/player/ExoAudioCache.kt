package com.fentafen.data.player

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Cache key for an audio URL. googlevideo stream URLs are keyed by their `id`
 * and `itag` query parameters (plus `lmt` and `clen`) instead of the full URL;
 * any other URL is its own key.
 */
internal fun audioCacheKeyForUrl(url: String): String {
    val http = url.toHttpUrlOrNull() ?: return url
    val host = http.host
    // Matches the bare domain and its subdomains, but not lookalikes such as "xgooglevideo.com".
    if (host != "googlevideo.com" && !host.endsWith(".googlevideo.com")) return url
    val id = http.queryParameter("id")
    val itag = http.queryParameter("itag")
    // Without both id and itag the full URL is kept as the key.
    if (id.isNullOrBlank() || itag.isNullOrBlank()) return url
    // lmt/clen are optional; a missing one becomes an empty key part.
    val lmt = http.queryParameter("lmt").orEmpty()
    val clen = http.queryParameter("clen").orEmpty()
    // Two URLs differing only in other parameters map to the same key.
    return "googlevideo:$id:$itag:$lmt:$clen"
}
