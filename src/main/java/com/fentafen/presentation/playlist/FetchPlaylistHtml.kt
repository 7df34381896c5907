package com.fentafen.presentation.playlist

import com.fentafen.data.remote.readTextLimited
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the playlist source page. The body is read through readTextLimited,
 * capped at [maxBytes]; a missing body yields an empty string.
 */
suspend fun fetchPlaylistHtml(
    client: OkHttpClient,
    request: Request,
    maxBytes: Int = 2 * 1024 * 1024
): String = client.newCall(request).execute().use { response ->
    if (!response.isSuccessful) {
        // A non-2xx status fails the call instead of returning an error page as playlist HTML.
        throw IOException("Playlist source returned HTTP ${response.code}")
    }
    // The cap guards memory against oversized pages; a null body becomes "".
    response.body?.let { readTextLimited(it, maxBytes) }.orEmpty()
}
