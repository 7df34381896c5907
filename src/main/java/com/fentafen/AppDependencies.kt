package com.fentafen

import android.content.Context
import com.fentafen.core.audio.AudioFxManager
import com.fentafen.core.ota.OtaManager
import com.fentafen.data.analytics.PersonalizationEngine
import com.fentafen.core.network.ConnectivityMonitor
import com.fentafen.data.download.DownloadQueue
import com.fentafen.data.local.CacheLibrary
import com.fentafen.data.local.HomeShelvesCache
import com.fentafen.data.local.RecentTracksStore
import com.fentafen.data.player.MusicPlayerManager
import com.fentafen.data.remote.AccessControlClient
import com.fentafen.data.repository.LocalLibraryManager
import com.fentafen.data.repository.MusicRepositoryImpl
import com.fentafen.data.repository.UserProfileManager
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * Process-wide container: each object is built once here and shared through
 * [FentaFenApplication.dependencies].
 */
class AppDependencies(context: Context) {
    /**
     * The container lives as long as the process, so it keeps the application context and never
     * holds on to an activity.
     */
    private val appContext = context.applicationContext

    /** The one HTTP client every outside call goes through. */
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(outsideHostInterceptor)
        .build()

    val userProfileManager = UserProfileManager(appContext)

    val accessControlClient = AccessControlClient(okHttpClient)

    val connectivityMonitor = ConnectivityMonitor(appContext)

    /** The library tables (tracks, playlists, history, searches, translations) in filesDir. */
    internal val cacheLibrary = CacheLibrary(CacheLibrary.resolveFile(appContext))

    /**
     * Properties are initialised top to bottom. Anything passed in here, such as the client, the
     * profile or the DAOs, must be declared above.
     */
    val musicRepository = MusicRepositoryImpl(
        appContext,
        okHttpClient,
        cacheLibrary.trackDao(),
        cacheLibrary.searchHistoryDao(),
        cacheLibrary.historyDao(),
        userProfileManager,
        translationDao = cacheLibrary.translationDao(),
    )

    /** Machine translation of lyric lines; the repository's, so both share its remembered answers. */
    val lyricsTranslator = musicRepository.lyricsTranslator

    /**
     * Uses the same history table as the repository, so plays recorded by one are seen by the
     * other.
     */
    val localLibraryManager = LocalLibraryManager(cacheLibrary.playlistDao(), cacheLibrary.historyDao())

    /**
     * Declared after the repository it downloads through.
     */
    val downloadQueue = DownloadQueue(musicRepository)

    val audioFxManager = AudioFxManager(appContext)

    /**
     * Needs the repository and the local library, so it comes after both.
     */
    val musicPlayerManager = MusicPlayerManager(appContext, musicRepository, localLibraryManager, okHttpClient)

    val otaManager = OtaManager(appContext, okHttpClient)

    /** The listener's taste, read by Home and Discover. */
    val personalizationEngine = PersonalizationEngine(appContext, cacheLibrary.historyDao())

    val homeShelvesCache = HomeShelvesCache(appContext)

    val recentTracksStore = RecentTracksStore(appContext)

    companion object {
        /**
         * Name of the system property that sends every outside host to one server: when it holds a
         * base URL, `https://host/path?q` is requested as `<base>/host/path?q`. Empty by default.
         */
        const val OUTSIDE_HOST_BASE = "fentafen.outside.base"

        // A blank value counts as unset. The trailing slash is dropped so that joining base and
        // host leaves exactly one slash between them.
        private fun outsideHostBase(): String? =
            System.getProperty(OUTSIDE_HOST_BASE)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

        /** Read on each request, so the setting also reaches objects that keep the client for the process. */
        private val outsideHostInterceptor = Interceptor { chain ->
            val request = chain.request()
            // With no base set, every request goes out unchanged.
            val base = outsideHostBase() ?: return@Interceptor chain.proceed(request)
            val url = request.url
            // A request already addressed to the base is left as it is.
            if (url.toString().startsWith(base)) return@Interceptor chain.proceed(request)
            // The query stays in its encoded form, so nothing is decoded and encoded again. A "?"
            // is added only when the URL has a query part.
            val query = url.encodedQuery?.let { "?$it" }.orEmpty()
            val target = "$base/${url.host}${url.encodedPath}$query".toHttpUrl()
            // newBuilder keeps the method, headers and body, so only the address changes.
            chain.proceed(request.newBuilder().url(target).build())
        }
    }
}
