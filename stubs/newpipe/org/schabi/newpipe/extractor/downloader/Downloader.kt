package org.schabi.newpipe.extractor.downloader

import java.io.IOException

/** Fetches pages for the extractor; the app supplies the implementation. */
abstract class Downloader {
    @Throws(IOException::class)
    fun get(url: String, headers: Map<String, List<String>> = emptyMap()): Response =
        execute(Request("GET", url, headers, null))

    @Throws(IOException::class)
    abstract fun execute(request: Request): Response
}

class Request(
    val httpMethod: String,
    val url: String,
    val headers: Map<String, List<String>>,
    val dataToSend: ByteArray?,
)

/**
 * Unlike NewPipe Extractor, whose Response has methods such as responseCode(), these are
 * properties.
 */
class Response(
    val responseCode: Int,
    val responseMessage: String,
    val responseHeaders: Map<String, List<String>>,
    val responseBody: String,
    val latestUrl: String,
)
