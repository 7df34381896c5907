/*
 * Sets up process-wide services when the app process starts: a shared dependency container, the
 * saved theme, listening-party networking, push registration, a Coil image loader with bounded
 * caches, a crash-report writer and background cache pruning. onCreate runs each step inside its
 * own try/catch, so a failing step is logged and the later ones still run. The crash handler is
 * installed first, and the container is assigned before anything that reads its OkHttp client.
 * Audio-cache warm-up and cache pruning run on an IO coroutine scope, off the main thread.
 */
package com.fentafen

import android.app.Application
import android.content.res.Configuration
import android.util.Log
import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.fentafen.core.image.ImagePreloadManager
import com.fentafen.core.push.CyroPush
import com.fentafen.data.local.ThemeManager
import com.fentafen.data.local.ThemePrefs
import com.fentafen.data.party.ListeningPartyManager
import com.fentafen.data.player.ExoAudioCache
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

/**
 * Application entry point: builds the shared [dependencies] and sets up theme, listening party,
 * push, image loading, crash logging and cache maintenance.
 */
class FentaFenApplication : Application() {

    /**
     * The SupervisorJob keeps one failed maintenance coroutine from cancelling the other; both
     * jobs also catch their own exceptions.
     */
    private val maintenanceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Installed before anything else so that a crash during the remaining startup steps is
        // still written to disk.
        installCrashLogger()
        // Publish the container before the remaining initialization runs.
        dependencies = AppDependencies(this)
        // Apply the saved theme, falling back to the system night mode.
        try {
            ThemeManager.load(
                prefs = ThemePrefs(this),
                systemIsDark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
            )
        } catch (e: Exception) {
            Log.w(TAG, "Unable to restore the saved theme", e)
        }
        try {
            // Reads the shared client, so it must run after dependencies is assigned above.
            ListeningPartyManager.init(dependencies.okHttpClient)
        } catch (e: Exception) {
            Log.w(TAG, "Listening-party initialization failed", e)
        }
        try {
            // A push registration failure must not abort startup.
            CyroPush.start(this)
        } catch (e: Exception) {
            Log.w(TAG, "Push registration failed", e)
        }

        maintenanceScope.launch {
            try {
                ExoAudioCache.warmUp(this@FentaFenApplication)
            } catch (e: Exception) {
                Log.w(TAG, "Audio cache warm-up failed", e)
            }
        }

        // The artwork loader gets its own small dispatcher and connection pool with short timeouts.
        try {
            // newBuilder would otherwise share the main client's dispatcher and pool; these
            // replacements cap artwork at 4 concurrent requests, 2 per host, and keep at most 2
            // idle connections for one minute.
            val artworkClient = dependencies.okHttpClient.newBuilder()
                .dispatcher(Dispatcher().apply {
                    maxRequests = 4
                    maxRequestsPerHost = 2
                })
                .connectionPool(ConnectionPool(2, 1, TimeUnit.MINUTES))
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(6, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .addInterceptor { chain ->
                    val response = chain.proceed(chain.request())
                    // Only successful responses that have a body get the bounded wrapper; error
                    // and empty responses pass through unchanged.
                    val body = response.body
                    if (!response.isSuccessful || body == null) response
                    else try {
                        response.newBuilder()
                            .body(BoundedArtworkResponseBody(body))
                            .build()
                    } catch (error: IOException) {
                        // Closing releases the underlying connection before the IOException
                        // reaches the caller.
                        response.close()
                        throw error
                    }
                }
                .build()
            // If any builder step throws, Coil.setImageLoader is never called and Coil keeps its
            // default loader. The memory cache is sized at 20% of the app's available memory.
            ImageLoader.Builder(this)
                .okHttpClient(artworkClient)
                .components { add(ImagePreloadManager.artworkInterceptor) }
                .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.20).strongReferencesEnabled(true).build() }
                .diskCache {
                    // Private disk-cache directory inside the app's cache dir.
                    DiskCache.Builder()
                        .directory(File(cacheDir, "image_cache"))
                        .maxSizeBytes(IMAGE_DISK_CACHE_BYTES)
                        .build()
                }
                // Ignore server cache headers; cached images are not revalidated.
                .respectCacheHeaders(false)
                .crossfade(false)
                .allowHardware(true)
                .build()
                .let { Coil.setImageLoader(it) }
        } catch (e: Exception) {
            Log.w(TAG, "Custom image cache initialization failed", e)
        }

        // Launched after the loader setup, on the same IO scope as the warm-up, so the two may run
        // concurrently.
        maintenanceScope.launch { pruneExcessCache() }
    }

    /**
     * The level argument is ignored, so every trim callback clears the same bookkeeping.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only the preload bookkeeping is trimmed here.
        try {
            ImagePreloadManager.trim()
        } catch (e: Exception) {
            Log.w(TAG, "Unable to trim image preload bookkeeping", e)
        }
    }

    /**
     * Adds up every file under cacheDir, but deletes only aged temp files outside the Coil and
     * ExoPlayer directories, and only when the total is over target. Example: 400 MiB in total
     * with 20 MiB of candidates deletes them oldest first, leaves 380 MiB and logs that the rest
     * is left to the LRU owners.
     */
    private fun pruneExcessCache() {
        try {
            val now = System.currentTimeMillis()
            var total = 0L
            val deletionCandidates = mutableListOf<File>()
            cacheDir.walkTopDown().forEach { file ->
                if (!file.isFile) return@forEach
                // Files in image_cache and media_cache still count toward the total even though
                // they are never deleted here.
                total += file.length()
                val relativePath = file.relativeTo(cacheDir).invariantSeparatorsPath
                val hasActiveCacheOwner =
                    relativePath.startsWith("image_cache/") ||
                    relativePath.startsWith("media_cache/")
                // A file qualifies by a story_card_ prefix or a .tmp suffix in any case, and only
                // once it is at least TEMP_FILE_MIN_AGE_MS (one hour) old.
                val isOldTemp = (file.name.startsWith("story_card_") || file.name.endsWith(".tmp", ignoreCase = true)) &&
                    now - file.lastModified() >= TEMP_FILE_MIN_AGE_MS
                // image_cache and media_cache are left to their own LRU owners; only old
                // temporary files outside them are deletion candidates.
                if (!hasActiveCacheOwner && isOldTemp) {
                    deletionCandidates += file
                }
            }
            // Under the target nothing is deleted, not even old temp files.
            if (total <= TOTAL_CACHE_TARGET_BYTES) return

            // Delete the oldest candidates first until the total is back under the target.
            deletionCandidates.sortedBy { it.lastModified() }.forEach { file ->
                if (total <= TOTAL_CACHE_TARGET_BYTES) return
                val size = file.length()
                // The size is subtracted only when the delete succeeds, so a file that cannot be
                // deleted still counts.
                if (file.delete()) total -= size
            }
            if (total > TOTAL_CACHE_TARGET_BYTES) {
                Log.i(
                    TAG,
                    "Cache remains above target; active Coil/ExoPlayer LRU owners will evict safely"
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "Cache pruning failed", e)
        }
    }

    private fun installCrashLogger() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Every crash is written to disk first, and the finally block then passes it on to the
        // previously installed handler.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val report = buildString {
                    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    appendLine("=== FentaFen CRASH @ ${formatter.format(Date())} (thread: ${thread.name}) ===")
                    appendLine(Log.getStackTraceString(throwable))
                }
                val directory = File(cacheDir, "crash_reports")
                // A directory that cannot be created throws here; the catch logs it, and the
                // finally still forwards the crash.
                if (!directory.exists() && !directory.mkdirs()) {
                    throw IOException("Unable to create private crash-report directory")
                }
                val destination = File(directory, "latest.txt")
                val redacted = redactCrashReport(report.take(MAX_CRASH_REPORT_CHARS))
                    .take(MAX_CRASH_REPORT_CHARS)
                // The fixed file name means each crash overwrites the last one, so only the latest
                // report is kept.
                destination.writeText(redacted)
            } catch (error: Exception) {
                Log.e(TAG, "Unable to persist private crash report", error)
            } finally {
                // Hand the crash on to the previous handler, if any.
                previous?.uncaughtException(thread, throwable)
            }
        }
    }

    /**
     * Query strings are replaced first, then key/value pairs keep their key, so password: "abc"
     * becomes password=[redacted]. Any Bearer token left is masked next, and e-mail addresses
     * last.
     */
    private fun redactCrashReport(raw: String): String {
        // Strips URL query strings, credential-like values, bearer tokens and e-mail addresses.
        return raw
            .replace(Regex("""(?i)(https?://[^\s?]+)\?[^\s]+""")) { match ->
                "${match.groupValues[1]}?[redacted]"
            }
            .replace(Regex("""(?i)\b(authorization|access_token|refresh_token|token|secret|password)\b["']?\s*[:=]\s*["']?(?:Bearer\s+)?[^\s"',;}]+""")) { match ->
                "${match.groupValues[1]}=[redacted]"
            }
            .replace(Regex("""(?i)\bBearer\s+[A-Z0-9._~+/=-]+"""), "Bearer [redacted]")
            .replace(Regex("""[A-Z0-9._%+-]+@[A-Z0-9.-]+\.[A-Z]{2,}""", RegexOption.IGNORE_CASE), "[redacted-email]")
    }

    companion object {
        private const val TAG = "FentaFenApplication"
        // Process-scoped application container. Lateinit reports a clear error if it is read
        // before Application.onCreate() assigns it.
        lateinit var dependencies: AppDependencies
            /**
             * Only onCreate assigns the container; other code can only read it.
             */
            private set
        /** True once the intro has been shown in this process. */
        @Volatile var introShownThisProcess: Boolean = false
        /**
         * 180 MiB, that is 188,743,680 bytes, passed to Coil's disk cache.
         */
        private const val IMAGE_DISK_CACHE_BYTES = 180L * 1024L * 1024L
        /**
         * 131,072 characters, applied both before and after redaction.
         */
        private const val MAX_CRASH_REPORT_CHARS = 128 * 1024
        // Target for the total size of the cache directory.
        private const val TOTAL_CACHE_TARGET_BYTES = 350L * 1024L * 1024L
        /**
         * One hour in milliseconds, the minimum age of a temp file before it can be deleted.
         */
        private const val TEMP_FILE_MIN_AGE_MS = 60L * 60L * 1000L
    }
}
