/*
 * Wraps an OkHttp response body so artwork downloads fail when too large or not an image. The
 * constructor checks declared length and content type at once, and the lazily built source counts
 * streamed bytes and throws once the count passes the limit.
 */
package com.fentafen

import java.io.IOException
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

internal class BoundedArtworkResponseBody(
    private val delegate: ResponseBody,
    private val maxBytes: Long = 4 * 1024 * 1024,
) : ResponseBody() {
    init {
        require(maxBytes > 0)
        // An unknown length is reported as -1, so only a declared length above the limit fails
        // here.
        if (delegate.contentLength() > maxBytes) {
            throw IOException("Artwork exceeds the byte limit")
        }
        val type = delegate.contentType()
        // A missing content type is let through; only image types and application/octet-stream are
        // accepted.
        if (type != null && type.type != "image" &&
            (type.type != "application" || type.subtype != "octet-stream")
        ) {
            throw IOException("Artwork endpoint did not return an image")
        }
    }

    private val limitedSource by lazy {
        object : ForwardingSource(delegate.source()) {
            private var bytesRead = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                // Asking for at most one byte past the remaining allowance lets a body of exactly
                // maxBytes finish, while any extra byte trips the check below.
                val tryCount = minOf(byteCount, maxBytes - bytesRead + 1)
                val read = super.read(sink, tryCount)
                if (read > 0) {
                    bytesRead += read
                    if (bytesRead > maxBytes) {
                        close()
                        throw IOException("Artwork exceeds the byte limit")
                    }
                }
                return read
            }
        }.buffer()
    }

    override fun contentType(): MediaType? = delegate.contentType()

    override fun contentLength(): Long = delegate.contentLength()

    override fun source(): BufferedSource = limitedSource
}
