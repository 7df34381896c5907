/*
 * Judges whether an HTTP stream response looks like playable media: the status must be 200 or 206,
 * the body must not be known to be empty, and any content type must not be text, JSON, XML or
 * HTML.
 */
package com.fentafen.data.repository

import okhttp3.Response

internal suspend fun probeRemoteStreamResponse(response: Response): Boolean {
    if (response.code != 200 && response.code != 206) {
        return false
    }

    // A length of -1 means the length is unknown, and that case passes this check.
    if (response.body?.contentLength() == 0L) {
        return false
    }

    val contentType = response.header("Content-Type")
        ?.substringBefore(';')
        ?.trim()
        ?.lowercase()
        .orEmpty()
    return contentType.isEmpty() ||
        (!contentType.startsWith("text/") &&
            !contentType.contains("json") &&
            !contentType.contains("xml") &&
            !contentType.contains("html"))
}
