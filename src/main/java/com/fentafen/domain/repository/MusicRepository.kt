package com.fentafen.domain.repository

import com.fentafen.domain.model.CatalogPlaylist
import com.fentafen.domain.model.LyricLine
import com.fentafen.domain.model.Track
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient

/** Search, streams, lyrics and downloads for the app's tracks. */
interface MusicRepository {
    suspend fun searchTracks(query: String): List<Track>

    /** First page of a search; second is the paging token, null when there is no next page. */
    suspend fun searchTracksPaginated(query: String): Pair<List<Track>, String?>

    /** The page after the last one returned for [query]. */
    suspend fun searchTracksNextPage(query: String): Pair<List<Track>, String?>

    /** Live query suggestions; for a blank query, the recent searches. */
    suspend fun getSearchSuggestions(query: String): List<String>

    /** Saved search queries, newest first. */
    fun getRecentSearchesFlow(): Flow<List<String>>

    /**
     * A one-shot read of the history that getRecentSearchesFlow streams.
     */
    suspend fun getRecentSearches(): List<String>

    /**
     * Stores the query in the search history.
     */
    suspend fun saveSearchQuery(query: String)

    suspend fun removeSearchQuery(query: String)

    suspend fun clearSearchHistory()

    suspend fun getTrendingSongs(country: String): List<Track>

    /**
     * Uses the OkHttpClient the caller passes in.
     */
    suspend fun getNewReleases(client: OkHttpClient, country: String): List<Track>

    suspend fun getLiveConcerts(query: String): List<Track>

    /** Playlist cards of the catalog's browse pages, as YouTubePlaylistCatalog reads them. */
    suspend fun getFeaturedPlaylists(): List<CatalogPlaylist>

    /** The tracks of the catalog playlist [playlistId] (a browse id; its "VL" prefix may be there). */
    suspend fun getPlaylistTracks(playlistId: String): List<Track>

    fun getPreferredLanguage(): String?

    /** Search queries built from the listening history. */
    suspend fun getListeningHistoryQueries(): List<String>

    /** Keys of recently played tracks, as made by HomeContentRules.trackKey. */
    suspend fun getRecentlyPlayedKeys(): Set<String>

    /** The stored track with [trackId], or null while there is none. */
    fun getTrack(trackId: String): Flow<Track?>

    fun getLikedTracks(): Flow<List<Track>>

    /** Tracks stored for offline play, newest first. */
    fun getOfflineTracks(): Flow<List<Track>>

    /**
     * Marks [track] liked or not liked in the stored library.
     */
    suspend fun setLiked(track: Track, liked: Boolean)

    /** Removes the offline copy of [trackId]; a liked track stays in the library. */
    suspend fun deleteDownload(trackId: String)

    /**
     * The URL to stream [track] from.
     */
    suspend fun getStreamingUrl(track: Track): String

    /** Races the stream resolvers for at most [timeoutMillis]; "" when none answers. */
    suspend fun getStreamingUrlParallel(track: Track, timeoutMillis: Long): String

    /**
     * Resolves streams ahead of time for at most [maxTracks] of [tracks].
     */
    suspend fun prefetchStreamingUrls(tracks: List<Track>, maxTracks: Int)

    /** A second verified stream for [trackId], kept from the last race, if any. */
    fun getBackupStreamingUrl(trackId: String): String?

    fun reportStreamFailure(trackId: String, url: String?)

    /**
     * Forgets the cached stream URL for [trackId], so the next request resolves it again.
     */
    fun clearStreamUrlCache(trackId: String)

    /** The source the last stream for [trackId] was resolved from. */
    fun getResolvedAudioSource(trackId: String): ResolvedAudioSource?

    suspend fun getLyrics(
        trackId: String,
        title: String,
        artist: String,
        sourceType: AudioSourceType,
        sourceId: String?,
        durationMs: Long,
    ): List<LyricLine>

    /** Translated lyric lines by line index, or null when nothing could be translated. */
    suspend fun getLyricTranslations(track: Track, lyrics: List<LyricLine>, language: String): Map<Int, String>?

    fun downloadTrack(track: Track): Flow<DownloadStatus>

    /** Progress of the downloads running now, by track id. */
    val activeDownloads: StateFlow<Map<String, DownloadProgress>>
}
