package com.fentafen.data.player

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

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

/**
 * The process-wide disk cache of streamed audio in cacheDir/media_cache, evicting the least
 * recently used bytes past [MAX_BYTES]. Entries are keyed by [audioCacheKeyForUrl].
 */
object ExoAudioCache {
    private const val TAG = "ExoAudioCache"
    private const val DIRECTORY = "media_cache"
    private const val MAX_BYTES = 150L * 1024L * 1024L
    /** The first 384 KiB of a stream, a few seconds of audio at any tier. */
    private const val HEAD_BYTES = 384L * 1024L

    private var cache: SimpleCache? = null
    private var cacheDir: File? = null

    /**
     * The cache for this app's cache directory; a changed directory (a new app instance under test)
     * releases the old cache first, since a folder may be held by one cache only.
     */
    @Synchronized
    fun get(context: Context): SimpleCache {
        val dir = File(context.applicationContext.cacheDir, DIRECTORY)
        cache?.let { if (cacheDir == dir) return it }
        cache?.release()
        return SimpleCache(
            dir,
            LeastRecentlyUsedCacheEvictor(MAX_BYTES),
            StandaloneDatabaseProvider(context.applicationContext),
        ).also {
            cache = it
            cacheDir = dir
        }
    }

    /** Opens the cache index at start, so the first playback does not pay for the disk scan. */
    fun warmUp(context: Context) {
        get(context)
    }

    /** Reads through the cache for [upstream], keying every request by its stream identity. */
    fun dataSourceFactory(context: Context, upstream: DataSource.Factory): CacheDataSource.Factory =
        CacheDataSource.Factory()
            .setCache(get(context))
            .setCacheKeyFactory { spec -> audioCacheKeyForUrl(spec.uri.toString()) }
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

    /**
     * Caches the head of each http(s) URL through [client], so a likely next song starts from disk.
     * A failed URL is logged and skipped; cancellation stops between URLs.
     */
    suspend fun warmHeads(context: Context, client: OkHttpClient, urls: List<String>) = withContext(Dispatchers.IO) {
        val factory = dataSourceFactory(context, OkHttpDataSource.Factory(client))
        for (url in urls.distinct()) {
            currentCoroutineContext().ensureActive()
            val scheme = Uri.parse(url).scheme?.lowercase()
            if (scheme != "http" && scheme != "https") continue
            try {
                CacheWriter(
                    factory.createDataSource(),
                    DataSpec.Builder().setUri(url).setLength(HEAD_BYTES).build(),
                    null,
                    null,
                ).cache()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                Log.d(TAG, "Unable to warm the head of $url", error)
            }
        }
    }
}
