package com.fentafen.data.remote

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

/**
 * NewPipe's page fetcher on the app's shared client. [budget] gives the budget of the resolution
 * running on the calling thread, if any: each request gets only the time left in it and is
 * registered as the active call so a cancel can abort it.
 */
class NewPipeDownloader(
    private val client: OkHttpClient,
    private val budget: () -> NewPipeRequestBudget?,
) : Downloader() {

    /**
     * Runs on NewPipe's thread and blocks it. The budget checks come first, so a cancelled or
     * spent resolution starts no new request.
     */
    override fun execute(request: Request): Response {
        val current = budget()
        if (current != null) {
            if (current.cancelled.get()) throw InterruptedIOException("NewPipe resolution cancelled")
            if (current.remainingMs() <= 0L) throw SocketTimeoutException("NewPipe request budget spent")
        }
        val builder = okhttp3.Request.Builder().url(request.url)
        // Each value of a multi-valued header is sent as its own header line.
        request.headers.forEach { (name, values) -> values.forEach { builder.addHeader(name, it) } }
        // Requests without data get no body, as GET requires.
        builder.method(request.httpMethod, request.dataToSend?.toRequestBody())
        val call = client.newCall(builder.build())
        if (current != null) {
            // Kept at 1 ms or more because the budget may run out after the check above, and an
            // Okio timeout of 0 means no timeout at all.
            call.timeout().timeout(current.remainingMs().coerceAtLeast(1L), TimeUnit.MILLISECONDS)
            current.activeCall.set(call)
            // A cancel that landed between the check above and the registration still stops it.
            if (current.cancelled.get()) call.cancel()
        }
        try {
            // The status code is not checked here; NewPipe gets the code as is. Pages over 8 MiB
            // throw.
            call.execute().use { response ->
                val body = response.body?.let { readTextLimited(it, MAX_PAGE_BYTES) }
                    ?: throw IOException("Page ${request.url} was empty or too large")
                return Response(
                    responseCode = response.code,
                    responseMessage = response.message,
                    responseHeaders = response.headers.toMultimap(),
                    responseBody = body,
                    latestUrl = response.request.url.toString(),
                )
            }
        } finally {
            // Clears the slot only if it still holds this call, so a later registration stays in
            // place.
            current?.activeCall?.compareAndSet(call, null)
        }
    }

    private companion object {
        const val MAX_PAGE_BYTES = 8 * 1024 * 1024
    }
}
