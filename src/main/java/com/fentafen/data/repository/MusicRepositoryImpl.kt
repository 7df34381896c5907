package com.fentafen.data.repository

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.fentafen.R
import com.fentafen.data.local.WordSyncCache
import com.fentafen.data.local.cachePreferences
import com.fentafen.data.local.db.DownloadState
import com.fentafen.data.local.db.HistoryDao
import com.fentafen.data.local.db.SearchHistoryDao
import com.fentafen.data.local.db.TrackDao
import com.fentafen.data.local.db.TrackEntity
import com.fentafen.data.local.db.TranslationDao
import com.fentafen.data.player.AdaptiveQualityController
import com.fentafen.data.player.EncryptedDataSource
import com.fentafen.data.remote.EchoSaavnSong
import com.fentafen.data.remote.HtmlEntities
import com.fentafen.data.remote.LrcLibService
import com.fentafen.data.remote.MusicBrainzService
import com.fentafen.data.remote.MusicCatalogService
import com.fentafen.data.remote.NewPipeYouTubeResolver
import com.fentafen.data.remote.YouTubeInnerTube
import com.fentafen.data.remote.YouTubePlaylistCatalog
import com.fentafen.data.remote.awaitResponse
import com.fentafen.data.remote.readTextLimited
import com.fentafen.data.translation.LyricsTranslator
import com.fentafen.domain.model.LyricLine
import com.fentafen.domain.model.CatalogPlaylist
import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.AudioSourceType
import com.fentafen.domain.repository.DownloadProgress
import com.fentafen.domain.repository.DownloadStatus
import com.fentafen.domain.repository.MusicRepository
import com.fentafen.domain.repository.ResolvedAudioSource
import com.fentafen.presentation.home.HomeContentRules
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * The app's [MusicRepository]: search over YouTube Music and EchoSaavn, stream resolution by a
 * race of resolvers with a failed-stream registry and a standby source, downloads into
 * filesDir/offline, and the library's liked and offline tracks. Every HTTP call goes through
 * [okHttpClient], the app's shared client.
 */
class MusicRepositoryImpl(
    val context: Context,
    val okHttpClient: OkHttpClient,
    val trackDao: TrackDao,
    private val searchHistoryDao: SearchHistoryDao,
    private val historyDao: HistoryDao,
    private val userProfileManager: UserProfileManager? = null,
    val musicCatalogService: MusicCatalogService? = MusicCatalogService(okHttpClient),
    internal val translationDao: TranslationDao? = null,
) : MusicRepository {

    /** A named contender of a stream race. */
    class NamedStreamResolver(val name: String, private val block: suspend () -> ResolvedAudioSource?) {
        suspend fun resolve(): ResolvedAudioSource? = block()
    }

    /** Failures in fire-and-forget work (the standby harvest) are only logged. */
    private val backgroundScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + LoggingCoroutineExceptionHandler(CoroutineExceptionHandler)
    )
    private val failedStreams = FailedStreamRegistry()
    /**
     * The last race winner per track id. standbySources holds a backup that rememberResolvedSource
     * keeps distinct from the winner.
     */
    private val resolvedSources = ConcurrentHashMap<String, ResolvedAudioSource>()
    private val standbySources = ConcurrentHashMap<String, ResolvedAudioSource>()
    /** The continuation token of the last page returned per search query. */
    private val searchContinuations = ConcurrentHashMap<String, String>()
    internal val startupResolvePermits = Semaphore(2)
    internal val startupPrefetchIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * A track has an entry here only while downloadTrack runs; the finally block removes it.
     */
    internal val _activeDownloads = MutableStateFlow<Map<String, DownloadProgress>>(emptyMap())
    override val activeDownloads: StateFlow<Map<String, DownloadProgress>> = _activeDownloads.asStateFlow()

    // ── Lyrics (MusicRepositoryImplLyrics.kt) ────────────────────────────

    /** A provider's lyrics in the fallback race; a lower [priority] ranks first, then a higher [reliability]. */
    data class LyricCandidate(val lines: List<LyricLine>, val isSynced: Boolean, val priority: Int, val reliability: Double)

    /** The Kugou search result to download: its id, access key and match score. */
    data class KugouCandidate(val id: String, val accessKey: String, val score: Double)

    internal val wordSyncCache = WordSyncCache(context)
    internal val primaryLyricsDiskCache = WordSyncCache(context, "primary_lyrics_cache_v1")
    internal val lrcLibService = LrcLibService(okHttpClient)
    internal val musixmatchLyrics = MusixmatchLyrics(this)
    internal val lyricsTranslator = LyricsTranslator(okHttpClient)

    override suspend fun getLyrics(
        trackId: String,
        title: String,
        artist: String,
        sourceType: AudioSourceType,
        sourceId: String?,
        durationMs: Long,
    ): List<LyricLine> = lyricsFor(trackId, title, artist, sourceType, sourceId, durationMs)

    override suspend fun getLyricTranslations(track: Track, lyrics: List<LyricLine>, language: String): Map<Int, String>? =
        lyricTranslationsFor(track, lyrics, language)

    // ── Search ───────────────────────────────────────────────────────────

    override suspend fun searchTracks(query: String): List<Track> = searchTracksPaginated(query).first

    override suspend fun searchTracksPaginated(query: String): Pair<List<Track>, String?> {
        val result = TracksSearchTask(query, this).run()
        // The key is the trimmed query, so "abc " and "abc" share one token. A last page removes
        // the stale token.
        val key = query.trim()
        result.second?.let { searchContinuations[key] = it } ?: searchContinuations.remove(key)
        return result
    }

    override suspend fun searchTracksNextPage(query: String): Pair<List<Track>, String?> {
        val key = query.trim()
        // With no stored token there is no further page to fetch.
        val token = searchContinuations[key] ?: return Pair(emptyList(), null)
        val (page, next) = try {
            YouTubeInnerTube.searchTracksContinuation(token, okHttpClient)
        } catch (e: Exception) {
            rethrowCancellation(e)
            Log.d("MusicRepository", "Next search page unavailable", e)
            // The same token is returned and left stored, so the caller can ask for this page
            // again.
            return Pair(emptyList(), token)
        }
        next?.let { searchContinuations[key] = it } ?: searchContinuations.remove(key)
        return Pair(page.map { withLibraryState(withCatalogTextDecoded(it)) }, next)
    }

    override suspend fun getSearchSuggestions(query: String): List<String> = liveSearchSuggestions(query)

    override fun getRecentSearchesFlow(): Flow<List<String>> = searchHistoryDao.getRecentQueriesFlow(RECENT_SEARCH_LIMIT)

    override suspend fun getRecentSearches(): List<String> = try {
        searchHistoryDao.getRecentQueries(RECENT_SEARCH_LIMIT)
    } catch (e: Exception) {
        rethrowCancellation(e)
        Log.w("MusicRepository", "Unable to read search history", e)
        emptyList()
    }

    override suspend fun saveSearchQuery(query: String) {
        val trimmed = query.trim()
        // Blank queries are never saved.
        if (trimmed.isNotEmpty()) com.fentafen.data.repository.saveSearchQuery(searchHistoryDao, trimmed, this)
    }

    override suspend fun removeSearchQuery(query: String) = searchHistoryDao.deleteQuery(query)

    override suspend fun clearSearchHistory() = clearPersistedSearchHistory(searchHistoryDao)

    override suspend fun getTrendingSongs(country: String): List<Track> =
        searchTracks("top ${chartLanguage(country)} songs")

    override suspend fun getNewReleases(client: OkHttpClient, country: String): List<Track> =
        MusicBrainzService.getNewReleasesByCountry(client, country, 100)

    /** Live performances are YouTube's: only its results are used. */
    override suspend fun getLiveConcerts(query: String): List<Track> =
        searchYouTubeTracks(query, this).first.map { withLibraryState(withCatalogTextDecoded(it)) }

    override suspend fun getFeaturedPlaylists(): List<CatalogPlaylist> =
        YouTubeInnerTube.browse(FEATURED_BROWSE_ID, okHttpClient)?.let { YouTubePlaylistCatalog.parse(it) }.orEmpty()

    override suspend fun getPlaylistTracks(playlistId: String): List<Track> {
        // A "VL" prefix is dropped so that the playlist URL gets the bare list id.
        val listId = playlistId.removePrefix("VL")
        val playlist = NewPipeYouTubeResolver.extractPlaylist("https://www.youtube.com/playlist?list=$listId", okHttpClient)
            ?: return emptyList()
        // Only items with an 11-character video id are kept. A negative duration becomes 0.
        return playlist.items.filter { YOUTUBE_VIDEO_ID.matches(it.id) }.map { item ->
            withLibraryState(
                Track(
                    id = item.id,
                    title = item.title,
                    artist = item.artist,
                    album = playlist.title,
                    albumArtUrl = item.thumbnailUrl?.takeIf { it.isNotBlank() },
                    durationMs = item.durationSeconds.coerceAtLeast(0L) * 1000L,
                )
            )
        }
    }

    /** The country the user chose in the profile, when it is a real choice. */
    override fun getPreferredLanguage(): String? =
        userProfileManager?.takeIf { it.hasExplicitCountry }?.country

    /** "<artist> top songs" for the most played artists, "songs like <title>" for the most played tracks. */
    override suspend fun getListeningHistoryQueries(): List<String> {
        val history = historyDao.getRecentHistory(HISTORY_SAMPLE)
        // From the last 200 plays: the top three artists, and up to two titles played more than
        // once.
        val artists = history.groupingBy { it.artist }.eachCount().toList()
            .filter { it.first.isNotBlank() }.sortedWith(ArtistPlayCountDescending()).take(3)
        val titles = history.groupingBy { it.title }.eachCount().toList()
            .filter { it.first.isNotBlank() && it.second > 1 }.sortedWith(TitlePlayCountDescending()).take(2)
        return artists.map { "${it.first} top songs" } + titles.map { "songs like ${it.first}" }
    }

    override suspend fun getRecentlyPlayedKeys(): Set<String> =
        historyDao.getRecentHistory(HISTORY_SAMPLE).map {
            HomeContentRules.trackKey(Track(id = it.trackId, title = it.title, artist = it.artist, durationMs = it.durationMs))
        }.toSet()

    // ── Library ──────────────────────────────────────────────────────────

    override fun getTrack(trackId: String): Flow<Track?> = TrackFlow(trackDao.getAllTracksFlow(), trackId)

    override fun getLikedTracks(): Flow<List<Track>> = LikedTracksFlow(trackDao.getLikedTracksFlow())

    override fun getOfflineTracks(): Flow<List<Track>> = OfflineTracksFlow(trackDao.getOfflineTracksFlow())

    override suspend fun setLiked(track: Track, liked: Boolean) {
        // No row and not liked means nothing to do.
        val existing = trackDao.getTrackById(track.id)
        when {
            existing == null && liked -> trackDao.insertTrack(track.toEntity(DownloadState.STREAMING, isLiked = true, localPath = null))
            existing == null -> Unit
            // A row kept only for the like goes with it; a downloaded one stays.
            !liked && existing.downloadState == DownloadState.STREAMING -> trackDao.deleteTrack(existing)
            else -> trackDao.updateLikedStatus(track.id, liked)
        }
    }

    /** Removes the offline copy; a liked track stays in the library as a streaming entry. */
    override suspend fun deleteDownload(trackId: String) = withContext(Dispatchers.IO) {
        val entity = trackDao.getTrackById(trackId) ?: return@withContext
        // Only a file directly inside filesDir/offline is deleted. A path anywhere else is left
        // alone.
        entity.localFilePath?.let(::File)?.takeIf { it.parentFile == offlineDir() }?.delete()
        if (entity.isLiked) {
            trackDao.updateTrack(entity.copy(localFilePath = null, encryptionIv = null, downloadState = DownloadState.STREAMING))
        } else {
            trackDao.deleteTrack(entity)
        }
    }

    // ── Streams ──────────────────────────────────────────────────────────

    /**
     * A downloaded track plays from its file; otherwise the source remembered from the last race,
     * then a race with a standby harvest, then the track's own URL if it still answers.
     */
    override suspend fun getStreamingUrl(track: Track): String =
        localStreamingUrl(track) ?: remoteStreamingUrl(track)

    /**
     * The stored file of a downloaded track (an "encrypted://" URI for a sealed one) or a device track's
     * MediaStore URI; a download whose file has vanished is reset and null returned.
     */
    private suspend fun localStreamingUrl(track: Track): String? {
        // A device track's MediaStore URI wins before the database is read.
        validatedDeviceContentUri(track.localFilePath, track.streamingUrl)?.let { return it }
        // The stored row counts only when completed offline. Otherwise the track's own path is
        // used when it is flagged downloaded.
        val offline = trackDao.getTrackById(track.id)?.takeIf { it.downloadState == DownloadState.COMPLETED_OFFLINE }
        val localPath = offline?.localFilePath ?: track.localFilePath?.takeIf { track.isDownloaded }
        if (localPath.isNullOrBlank()) return null
        if (File(localPath).isFile) {
            // The stored row's IV takes precedence over the one carried by the track.
            val iv = offline?.encryptionIv ?: track.encryptionIv
            return if (iv != null) EncryptedDataSource.uriFor(localPath, iv) else localPath
        }
        // Only the stored row is reset; the passed track is not changed.
        offline?.let { resetDeadOfflineEntry(it, localPath) }
        return null
    }

    private suspend fun remoteStreamingUrl(track: Track): String {
        // The remembered winner is reused unless it has since failed or the playback policy
        // rejects it.
        resolvedSources[track.id]?.streamUrl
            ?.takeIf { isSupportedPlaybackUrl(it) && !failedStreams.isFailed(track.id, it) }
            ?.let { return it }
        val raced = raceWithStandby(track, STREAM_RACE_TIMEOUT_MS)
        if (raced.isNotBlank()) return raced
        // The track's own URL (a search result's Saavn link) is the last resort, if it still answers.
        val fallbackUrl = track.streamingUrl
        if (fallbackUrl != null && isRemotePlaybackUrl(fallbackUrl) && isSupportedPlaybackUrl(fallbackUrl) &&
            !failedStreams.isFailed(track.id, fallbackUrl) && probeFallbackUrl(fallbackUrl)
        ) return fallbackUrl
        // An empty string means no source, so callers must check for blank.
        return ""
    }

    /**
     * Unlike getStreamingUrl, this skips the remembered source and the standby harvest.
     */
    override suspend fun getStreamingUrlParallel(track: Track, timeoutMillis: Long): String =
        raceResolvers(streamResolvers(track), timeoutMillis, track.id)

    override suspend fun prefetchStreamingUrls(tracks: List<Track>, maxTracks: Int) =
        prefetchStreamingUrlsWithTimeout(tracks, maxTracks)

    override fun getBackupStreamingUrl(trackId: String): String? =
        standbySources[trackId]?.streamUrl?.takeIf { isSupportedPlaybackUrl(it) && !failedStreams.isFailed(trackId, it) }

    /** The URL is not handed out again for this track while the registry remembers it. */
    override fun reportStreamFailure(trackId: String, url: String?) {
        // When the registry does not take the report, both caches keep their entries.
        if (!failedStreams.report(trackId, url)) return
        // Returning null from computeIfPresent removes the entry, so only a source with the failed
        // URL goes.
        resolvedSources.computeIfPresent(trackId) { _, source -> source.takeIf { it.streamUrl != url } }
        standbySources.computeIfPresent(trackId) { _, source -> source.takeIf { it.streamUrl != url } }
    }

    override fun clearStreamUrlCache(trackId: String) {
        resolvedSources.remove(trackId)
        standbySources.remove(trackId)
    }

    override fun getResolvedAudioSource(trackId: String): ResolvedAudioSource? = resolvedSources[trackId]

    internal fun rememberResolvedSource(trackId: String, source: ResolvedAudioSource) {
        resolvedSources[trackId] = source
        // A standby equal to the new winner would be no backup.
        standbySources.computeIfPresent(trackId) { _, standby -> standby.takeIf { it.streamUrl != source.streamUrl } }
    }

    internal fun rememberStandbySource(trackId: String, source: ResolvedAudioSource) {
        standbySources[trackId] = source
    }

    /**
     * Accepts a source whose URL the playback policy allows, that has not failed for this track and
     * that answers as audio. Without [allowUnknownDuration] the server must also state the
     * stream's length, from which its duration follows.
     */
    internal suspend fun verifyResolvedSource(
        trackId: String,
        source: ResolvedAudioSource,
        allowUnknownDuration: Boolean = true,
    ): ResolvedAudioSource? {
        val url = source.streamUrl
        if (!isSupportedPlaybackUrl(url) || failedStreams.isFailed(trackId, url)) return null
        // A non-remote URL cannot be probed and is accepted as is.
        if (!isRemotePlaybackUrl(url)) return source
        return source.takeIf { probeRemoteStream(url, requireKnownLength = !allowUnknownDuration) }
    }

    /** Asks for the first two bytes; the answer must be audio and, if required, state its length. */
    internal suspend fun probeRemoteStream(url: String, requireKnownLength: Boolean = false): Boolean = try {
        // Asking for two bytes keeps the probe cheap. A server that honours the range answers 206
        // with a Content-Range.
        val request = Request.Builder().url(url).header("Range", "bytes=0-1").build()
        withCancellableResponse(request) { response ->
            probeRemoteStreamResponse(response) && (!requireKnownLength || streamLength(response) > 0L)
        }
    } catch (e: Exception) {
        rethrowCancellation(e)
        Log.d("MusicRepository", "Stream probe failed", e)
        false
    }

    /**
     * "bytes 0-1/123456" gives 123456. With no parsable total, only a 200 reply sent the whole
     * stream, so its body length is used. Otherwise the result is -1.
     */
    private fun streamLength(response: Response): Long =
        response.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
            ?: response.body?.contentLength()?.takeIf { response.code == 200 }
            ?: -1L

    /**
     * The contenders for [track]: by id for a YouTube video (direct InnerTube, NewPipe) or a Saavn
     * song (Saavn by id), and by title and artist on the other provider. A YouTube search whose
     * verified video yields no InnerTube URL hands that video to NewPipe.
     */
    private fun streamResolvers(track: Track): List<NamedStreamResolver> {
        val qualityPref = requestedQualityPref()
        val cleanTitle = HtmlEntities.decode(track.title).trim()
        // Only the first credited artist, before any "," or "&", enters the search query.
        val cleanArtist = HtmlEntities.decode(track.artist).split(",", "&").first().trim()
        val searchQuery = "$cleanTitle $cleanArtist".trim()
        if (YOUTUBE_VIDEO_ID.matches(track.id)) {
            return listOf(
                NamedStreamResolver("youtube") { ExactYouTubeResolver(track.id, this, qualityPref)() },
                NamedStreamResolver("newpipe") { NewPipeSourceResolver(track.id, this, track)() },
                NamedStreamResolver("saavn-search") {
                    resolveSaavnStreamingSource(searchQuery, cleanTitle, cleanArtist, qualityPref)
                        ?.let { VerifyWithinDeadlineResolver(this, track, it)() }
                },
            )
        }
        // Created fresh per call and shared by youtube-search and its NewPipe fallback within this
        // list.
        val terminalYouTubeId = AtomicReference<String?>(null)
        return listOf(
            NamedStreamResolver("jiosaavn") { JioSaavnResolver(track, this)() },
            NamedStreamResolver("youtube-search") {
                YouTubeSearchResolver(searchQuery, this, terminalYouTubeId, qualityPref, cleanTitle, cleanArtist, track)()
                    ?: terminalYouTubeId.get()?.let { NewPipeFallbackResolver(it, this, track)() }
            },
        )
    }

    /**
     * The first verified source wins at once; the other contenders keep running for a grace as
     * long as the winner took (0.3 to 2 s) so a source from another host family becomes the
     * standby.
     */
    private suspend fun raceWithStandby(track: Track, timeoutMs: Long): String {
        val resolvers = streamResolvers(track)
        // The capacity equals the contender count, so every contender can send without suspending
        // after the race is decided.
        val results = Channel<ResolvedAudioSource>(resolvers.size)
        val remaining = AtomicInteger(resolvers.size)
        val startTime = System.currentTimeMillis()
        // Launched in backgroundScope so the losers outlive this call for the standby harvest. For
        // the same reason they must be cancelled explicitly below.
        val jobs = resolvers.map { resolver ->
            backgroundScope.launch { resolver.runStreamContender(startTime, track.id, results, remaining, this@MusicRepositoryImpl) }
        }
        // If the caller is cancelled, all contenders are cancelled before the exception is
        // rethrown.
        val first = try {
            withTimeoutOrNull(timeoutMs) { results.raceFirstSource() }
        } catch (e: CancellationException) {
            jobs.forEach { it.cancel() }
            throw e
        }
        // On timeout every contender is cancelled and no standby is harvested.
        if (first == null) {
            jobs.forEach { it.cancel() }
            return ""
        }
        rememberResolvedSource(track.id, first)
        // A winner after 150 ms gives 300 ms of grace; a winner after 5 s gives 2 s.
        val adaptiveGrace = (System.currentTimeMillis() - startTime).coerceIn(300L, 2_000L)
        backgroundScope.launch {
            harvestStandbySource(adaptiveGrace, track.id, jobs, results, first, streamHostFamily(first.streamUrl))
        }
        return first.streamUrl
    }

    /** The user's quality tier ("saver", "medium", "high"), lowered by measured bandwidth. */
    internal fun requestedQualityPref(): String {
        // "high" is used when no tier has been saved.
        val userTier = context.cachePreferences(QUALITY_PREFS).getString(KEY_QUALITY_TIER, "high") ?: "high"
        return AdaptiveQualityController.effectiveTier(userTier)
    }

    // ── Downloads ────────────────────────────────────────────────────────

    /**
     * Resolves a remote stream and writes it to filesDir/offline through a .part file. While it
     * runs the row is DOWNLOADING; a failure restores the row as it was before.
     */
    override fun downloadTrack(track: Track): Flow<DownloadStatus> = flow {
        val existing = lookUpCommittedEntity(track)
        val isLiked = existing?.isLiked ?: track.isLiked
        val dir = offlineDir().apply { mkdirs() }
        // Characters outside [A-Za-z0-9_-] become "_", so "a/b:c" becomes "a_b_c.audio". Ids that
        // differ only in such characters share one file.
        val finalFile = File(dir, "${track.id.replace(Regex("[^A-Za-z0-9_-]"), "_")}.audio")
        val partFile = File(dir, "${finalFile.name}.part")
        // Ref holders because DownloadResponseWriter fills them in, and the catch block reads
        // filePromoted.
        val downloadIv = Ref.ObjectRef<String?>()
        val filePromoted = Ref.BooleanRef()
        val completedDownload = Ref.ObjectRef<DownloadStatus.Success>()
        val storedPath = existing?.takeIf { it.downloadState == DownloadState.COMPLETED_OFFLINE }?.localFilePath
        // A completed download whose file still exists succeeds at once, with no network call.
        if (storedPath != null && File(storedPath).isFile) {
            emit(DownloadStatus.Success(storedPath, existing.encryptionIv.orEmpty()))
            return@flow
        }
        try {
            val url = remoteStreamingUrl(track)
            // A local or device URL cannot be downloaded.
            if (!isRemotePlaybackUrl(url)) throw IOException("No stream found to download")
            // The row keeps its earlier timestamp; only a new row gets the current time.
            trackDao.insertTrack(
                track.toEntity(DownloadState.DOWNLOADING, isLiked, localPath = null)
                    .copy(timestamp = existing?.timestamp ?: System.currentTimeMillis())
            )
            _activeDownloads.update { it + (track.id to DownloadProgress(track.id, 0f, 0L, 0L)) }
            val writer = DownloadResponseWriter(
                this@MusicRepositoryImpl, partFile, downloadIv, finalFile, filePromoted, track, url,
                isLiked, existing, completedDownload, this,
            )
            okHttpClient.newCall(Request.Builder().url(url).build()).awaitResponse().use { writer(it) }
            emit(completedDownload.element)
        } catch (e: Exception) {
            // Cleanup order: first the part file, then the final file, but only if this run
            // promoted it and the old row does not point at it.
            partFile.delete()
            if (filePromoted.element && existing?.localFilePath != finalFile.absolutePath) finalFile.delete()
            // NonCancellable so the row is restored even when collection was cancelled. This
            // happens before the cancellation is rethrown.
            withContext(NonCancellable) { finishDownloadTrack(existing, track, lookUpCommittedEntity(track)) }
            // A cancellation is rethrown after cleanup, so no Error is emitted for it.
            rethrowCancellation(e)
            Log.w("MusicRepository", "Download failed for ${track.id}", e)
            emit(DownloadStatus.Error(e))
        } finally {
            // The progress entry and the notification are always removed, on success, failure or
            // cancellation.
            _activeDownloads.update { it - track.id }
            NotificationManagerCompat.from(context).cancel(downloadNotificationId(track.id))
        }
    }.flowOn(Dispatchers.IO)

    internal fun promotePartialDownload(partFile: File, finalFile: File) {
        // When renameTo fails, the file is copied and the part file is then deleted.
        if (!partFile.renameTo(finalFile)) {
            partFile.copyTo(finalFile, overwrite = true)
            partFile.delete()
        }
    }

    internal fun updateDownloadProgressNotification(trackId: String, title: String, percent: Int) {
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return
        // Channels exist from API 26 on. Creating an existing channel again leaves it in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(DOWNLOAD_CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(context, DOWNLOAD_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText("Downloading · $percent%")
            .setProgress(100, percent.coerceIn(0, 100), false)
            .setOnlyAlertOnce(true)
            .setOngoing(percent < 100)
            .build()
        // notify may throw SecurityException, for example without notification permission; it is
        // only logged.
        try {
            manager.notify(downloadNotificationId(trackId), notification)
        } catch (e: SecurityException) {
            Log.d("MusicRepository", "Download notification not allowed", e)
        }
    }

    /** A row still pointing at the vanished file is reset: a liked track streams again, others go. */
    internal suspend fun resetDeadOfflineRow(trackId: String, oldPath: String) {
        val current = trackDao.getTrackById(trackId) ?: return
        // The row is left alone if it now points elsewhere, so a newer download is not undone.
        if (current.localFilePath != oldPath) return
        if (current.isLiked) {
            trackDao.updateTrack(current.copy(localFilePath = null, encryptionIv = null, downloadState = DownloadState.STREAMING))
        } else {
            trackDao.deleteTrack(current)
        }
    }

    private fun offlineDir() = File(context.filesDir, "offline")

    /**
     * The id falls in 5000..70535. Two tracks whose hashes share the low 16 bits share one
     * notification.
     */
    private fun downloadNotificationId(trackId: String) = DOWNLOAD_NOTIFICATION_BASE + (trackId.hashCode() and 0xFFFF)

    // ── Helpers the pieces share ─────────────────────────────────────────

    /** Rethrows [error] if it is a cancellation, so catch-all handlers never swallow one. */
    fun rethrowCancellation(error: Throwable) {
        // Kotlin's CancellationException is this java.util.concurrent type on the JVM, so
        // coroutine cancellations and timeouts match here.
        if (error is CancellationException) throw error
    }

    /** Runs [request] on the shared client and hands the response to [block]; cancelling cancels the call. */
    suspend fun <T> withCancellableResponse(request: Request, block: suspend (Response) -> T): T =
        withContext(Dispatchers.IO) {
            // use closes the response when block returns, so block must read the body inside it.
            okHttpClient.newCall(request).awaitResponse().use { block(it) }
        }

    /** The body as UTF-8, or null when it holds more than [maxBytes]. */
    fun readUtf8Limited(body: ResponseBody, maxBytes: Long): String? =
        readTextLimited(body, maxBytes.coerceAtMost(Int.MAX_VALUE.toLong() - 1).toInt())

    fun withCatalogTextDecoded(track: Track): Track = track.copy(
        title = HtmlEntities.decode(track.title),
        artist = HtmlEntities.decode(track.artist),
        album = HtmlEntities.decode(track.album),
    )

    fun mapSearchItemToTrack(item: MusicCatalogService.SearchItem): Track = Track(
        id = item.id,
        title = HtmlEntities.decode(item.title),
        artist = HtmlEntities.decode(item.artist).ifBlank { "Unknown Artist" },
        album = HtmlEntities.decode(item.album),
        albumArtUrl = item.image,
        durationMs = item.duration * 1000L,
        streamingUrl = item.streamUrl,
    )

    /** The track with its stored offline and like state, when the library has it. */
    private suspend fun withLibraryState(track: Track): Track {
        // A track that is not in the library is returned unchanged.
        val entity = trackDao.getTrackById(track.id) ?: return track
        return track.copy(
            localFilePath = entity.localFilePath,
            isDownloaded = entity.downloadState == DownloadState.COMPLETED_OFFLINE,
            encryptionIv = entity.encryptionIv,
            isLiked = entity.isLiked,
        )
    }

    /**
     * encryptionIv always starts as null here; it is set only when a download completes.
     */
    private fun Track.toEntity(state: DownloadState, isLiked: Boolean, localPath: String?) = TrackEntity(
        id = id,
        title = title,
        artist = artist,
        album = album,
        albumArtUrl = albumArtUrl,
        durationMs = durationMs,
        onlineUrl = streamingUrl,
        localFilePath = localPath,
        encryptionIv = null,
        downloadState = state,
        isLiked = isLiked,
    )

    companion object {
        val YOUTUBE_VIDEO_ID = Regex("^[A-Za-z0-9_-]{11}$")

        /** Preferences file and key of the audio quality tier chosen in settings. */
        const val QUALITY_PREFS = "audio_quality"
        const val KEY_QUALITY_TIER = "q_tier"

        private const val STREAM_RACE_TIMEOUT_MS = 12_000L
        private const val FEATURED_BROWSE_ID = "FEmusic_home"
        private const val RECENT_SEARCH_LIMIT = 20
        private const val HISTORY_SAMPLE = 200
        private const val DOWNLOAD_CHANNEL_ID = "downloads"
        private const val DOWNLOAD_NOTIFICATION_BASE = 5_000

        /** The first song whose decoded name and artists match [cleanTitle] and [cleanArtist]. */
        fun pickBestSaavnMatch(cleanTitle: String, cleanArtist: String, songs: List<EchoSaavnSong>): EchoSaavnSong? =
            songs.firstOrNull { song ->
                TrackIdentityVerifier.isMatch(
                    expectedTitle = cleanTitle,
                    expectedArtist = cleanArtist,
                    candidateTitle = HtmlEntities.decode(song.name),
                    candidateArtist = (song.artists.primary + song.artists.featured).joinToString(" ") { HtmlEntities.decode(it.name) },
                    expectedDurationMs = 0L,
                    candidateDurationMs = (song.duration ?: 0) * 1000L,
                )
            }

        /** The language whose charts stand for [country]: Hindi for India, else English. */
        private fun chartLanguage(country: String): String = when (country.uppercase()) {
            "IN" -> "hindi"
            "PK" -> "punjabi"
            else -> "english"
        }
    }
}

/** A body that is markup or JSON, or plain text with no binary byte, is an error page rather than audio. */
internal fun looksLikeTextPayload(file: File): Boolean {
    // Reads at most 512 bytes. An empty file returns -1, which becomes an empty array.
    val head = file.inputStream().use { input -> ByteArray(512).let { it.copyOf(input.read(it).coerceAtLeast(0)) } }
    val text = head.dropWhile { it.toInt().toChar().isWhitespace() }
    // An empty or whitespace-only file counts as text.
    if (text.isEmpty()) return true
    if (text.first().toInt().toChar() in "<{[") return true
    // Only tab, LF, CR and printable ASCII count as text. Any other byte, including non-ASCII
    // UTF-8, means the body is treated as audio.
    return text.all { byte -> val c = byte.toInt() and 0xFF; c == 9 || c == 10 || c == 13 || c in 32..126 }
}

private val DEVICE_CONTENT_URI = Regex("^content://media/[A-Za-z0-9_-]+/audio/media/[0-9]+$")

/** The first of the two that is a device track's MediaStore audio URI, else null. */
internal fun validatedDeviceContentUri(localFilePath: String?, streamingUrl: String?): String? =
    sequenceOf(localFilePath, streamingUrl).firstOrNull { it != null && DEVICE_CONTENT_URI.matches(it) }
