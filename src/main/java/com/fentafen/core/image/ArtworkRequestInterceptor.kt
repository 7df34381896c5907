/*
 * Retries Coil artwork loads across candidate URLs from ArtworkUrlPolicy until one succeeds. The
 * track id comes from a request parameter, then from the URL map filled by register, then from the
 * memory cache key prefix. A candidate that once succeeded for the same normalized URL goes first.
 * trim empties both shared stores.
 */
package com.fentafen.core.image

import android.net.Uri
import coil.Coil
import coil.intercept.Interceptor
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.request.SuccessResult
import coil.size.Dimension
import coil.size.Size
import okhttp3.HttpUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.jvm.Synchronized

internal class ArtworkRequestInterceptor : Interceptor {
    /**
     * Maps normalized URL to track id in insertion order; re-registering an existing URL keeps its
     * old position, so eviction goes by first registration.
     */
    private val trackIds = linkedMapOf<String, String>()
    private val recoveries = ArtworkFallbackCache()

    @Synchronized
    fun register(trackId: String?, raw: String?) {
        if (trackId == null || ArtworkUrlPolicy.candidates(trackId, null).isEmpty()) return
        val url = ArtworkUrlPolicy.normalize(raw) ?: return
        trackIds[url] = trackId
        // Caps the map at 512 entries, so a 513th URL evicts the earliest one.
        while (trackIds.size > 512) trackIds.remove(trackIds.keys.first())
    }

    @Synchronized
    fun trim() {
        trackIds.clear()
        recoveries.trim()
    }

    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val request = chain.request
        val raw = when (val data = request.data) {
            is String -> data
            is Uri -> data.toString()
            is HttpUrl -> data.toString()
            else -> return chain.proceed(request)
        }
        // A single leading slash marks a local path, which passes through untouched; a
        // protocol-relative "//host" URL still goes through the candidate logic.
        if (raw.startsWith("/") && !raw.startsWith("//")) return chain.proceed(request)
        val normalized = ArtworkUrlPolicy.normalize(raw)
        // The memory cache key starts with the owning track id, delimited by ':' or '|'.
        val cacheOwnerTrackId = request.memoryCacheKey?.key
            ?.substringBefore(':')
            ?.substringBefore('|')
        val trackId = request.parameters.value<String>(ArtworkUrlPolicy.TRACK_ID_PARAMETER)
            ?: synchronized(this) { normalized?.let(trackIds::get) }
            ?: cacheOwnerTrackId
        val candidates = ArtworkUrlPolicy.candidates(trackId, raw)
        // With no candidates the raw URL is never fetched, and the request fails with the
        // request's error drawable.
        if (candidates.isEmpty()) {
            return ErrorResult(
                request.error,
                request,
                IllegalArgumentException("Unavailable artwork")
            )
        }
        val preferred = recoveries.preferred(normalized)
            ?.takeIf { it in candidates }
        // For example, candidates [a, b, c] with preferred b become [b, a, c]; a preferred URL
        // that is no longer a candidate is ignored.
        val ordered = preferred?.let { listOf(it) + candidates.filter { candidate -> candidate != it } } ?: candidates
        // Undefined dimensions become MAX_DECODE_SIZE_PX, and pixel sizes are capped at it.
        val bounded = chain.withSize(
            Size(chain.size.width.bounded(), chain.size.height.bounded())
        )
        var lastResult: ImageResult? = null
        for (candidate in ordered) {
            currentCoroutineContext().ensureActive()
            val candidateRequest = request.newBuilder()
                .data(candidate)
                .diskCacheKey(candidate)
                .apply {
                    // Only a plain request uses the candidate URL as its memory key; otherwise the
                    // key is cleared so Coil derives one.
                    if (
                        request.transformations.isEmpty() && request.parameters.memoryCacheKeys()
                            .isEmpty()
                    ) {
                        memoryCacheKey(candidate)
                    } else {
                        memoryCacheKey(null as String?)
                    }
                }
                .build()
            val result = bounded.proceed(candidateRequest)
            lastResult = result
            if (result is SuccessResult) {
                // Records the success under the normalized URL unless that candidate was already
                // the preferred one.
                if (candidate != preferred) {
                    recoveries.record(normalized, candidate)
                }
                return result
            }
            // Drop the failed candidate from the disk cache so a broken entry is not reused.
            withContext(Dispatchers.IO) {
                try {
                    Coil.imageLoader(request.context)
                        .diskCache
                        ?.remove(candidate)
                } catch (e: Exception) {
                    Unit
                }
            }
        }
        // ordered is never empty here, so at least one attempt ran and the last failure is
        // returned.
        return checkNotNull(lastResult)
    }

    private fun Dimension.bounded(): Dimension = when (this) {
        is Dimension.Pixels -> Dimension.Pixels(px.coerceAtMost(ArtworkUrlPolicy.MAX_DECODE_SIZE_PX))
        is Dimension.Undefined -> Dimension.Pixels(ArtworkUrlPolicy.MAX_DECODE_SIZE_PX)
    }
}
