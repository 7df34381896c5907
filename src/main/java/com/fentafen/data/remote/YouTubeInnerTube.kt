package com.fentafen.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import kotlin.coroutines.cancellation.CancellationException

object YouTubeInnerTube {

    /**
     * Races the iOS and Android resolvers and returns the first non-blank stream URL,
     * or null if neither yields one within the timeout.
     */
    suspend fun getStreamUrl(videoId: String, client: OkHttpClient, qualityPref: String): String? = withContext(Dispatchers.IO) {
        coroutineScope {
            // Launch concurrently
            val iosDeferred = async {
                try {
                    resolveIosStream(videoId, client, qualityPref)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            }
            val androidDeferred = async {
                try {
                    resolveAndroidStream(videoId, client, qualityPref)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            }

            var resolvedUrl: String? = null
            val timeoutMs = 6000L

            // If neither route yields a URL within 6000 ms, this evaluates to null.
            resolvedUrl = withTimeoutOrNull(timeoutMs) {
                var iosFinished = false
                var androidFinished = false
                var iosUrl: String? = null
                var androidUrl: String? = null

                // Both deferreds are polled every 25 ms. The loop ends once both have completed
                // without a non-blank URL.
                while (!iosFinished || !androidFinished) {
                    if (!iosFinished && iosDeferred.isCompleted) {
                        // The deferred has already completed, so await returns at once. The catch
                        // turns a cancelled or failed result into null.
                        iosUrl = try { iosDeferred.await() } catch (e: Exception) { null }
                        if (!iosUrl.isNullOrBlank()) {
                            // The first non-blank URL wins, even if the other route would also
                            // have succeeded.
                            androidDeferred.cancel()
                            return@withTimeoutOrNull iosUrl
                        }
                        iosFinished = true
                    }

                    if (!androidFinished && androidDeferred.isCompleted) {
                        androidUrl = try { androidDeferred.await() } catch (e: Exception) { null }
                        if (!androidUrl.isNullOrBlank()) {
                            iosDeferred.cancel()
                            return@withTimeoutOrNull androidUrl
                        }
                        androidFinished = true
                    }

                    delay(25) // Fast check
                }
                iosUrl?.takeIf { it.isNotBlank() } ?: androidUrl?.takeIf { it.isNotBlank() }
            }

            // coroutineScope waits for its children, so a resolver still running after the timeout
            // would otherwise delay the return.
            iosDeferred.cancel()
            androidDeferred.cancel()
            resolvedUrl
        }
    }

    /**
     * iOS client route.
     */
    suspend fun resolveIosStream(videoId: String, client: OkHttpClient, qualityPref: String): String? {
        return null
    }

    /**
     * Android client route.
     */
    suspend fun resolveAndroidStream(videoId: String, client: OkHttpClient, qualityPref: String): String? {
        return null
    }
}
