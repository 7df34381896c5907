package com.fentafen.data.remote

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Reads [body] as UTF-8 text, or null when it holds more than [maxBytes]: a declared length over
 * the cap is rejected before reading, and a missing or wrong one is caught while buffering.
 */
@Throws(IOException::class)
fun readTextLimited(body: ResponseBody, maxBytes: Int): String? {
    // contentLength() is -1 when the length is unknown, and -1 passes this check.
    if (body.contentLength() > maxBytes) return null
    val source = body.source()
    // Buffers at most one byte past the cap; true means the body is over it.
    if (source.request(maxBytes.toLong() + 1L)) return null
    return source.readUtf8()
}

/**
 * Runs the call without blocking a thread; cancelling the coroutine cancels the call. The caller
 * closes the response.
 */
internal suspend fun Call.awaitResponse(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            // If the coroutine was cancelled before this resume, the response is closed here so
            // its connection is not leaked.
            continuation.resume(response) { _, _, _ -> response.close() }
        }

        override fun onFailure(call: Call, e: IOException) {
            continuation.resumeWithException(e)
        }
    })
}
