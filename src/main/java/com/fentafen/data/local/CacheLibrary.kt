/*
 * Keeps the app's music library (tracks, playlists, play history, search history) in one JSON file
 * and lyric translations in a second JSON file, and exposes them through the app's DAO interfaces.
 * Each file is wrapped in a Table that caches the parsed snapshot in a MutableStateFlow, recovers
 * from a .bak copy on read, and writes through a pending file with a rename swap. Every DAO method
 * is a pure transform of the snapshot: queries filter, sort and cap lists, and mutations return a
 * copied snapshot through change. The Context constructor first moves an older cacheDir snapshot
 * into filesDir.
 */
package com.fentafen.data.local

import android.content.Context
import com.fentafen.data.local.db.DownloadState
import com.fentafen.data.local.db.HistoryDao
import com.fentafen.data.local.db.HistoryEntryEntity
import com.fentafen.data.local.db.PlaylistDao
import com.fentafen.data.local.db.PlaylistEntity
import com.fentafen.data.local.db.PlaylistTrackEntity
import com.fentafen.data.local.db.SearchHistoryDao
import com.fentafen.data.local.db.SearchHistoryEntity
import com.fentafen.data.local.db.TrackDao
import com.fentafen.data.local.db.TrackEntity
import com.fentafen.data.local.db.TranslationDao
import com.fentafen.data.local.db.TranslationEntity
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

internal class CacheLibrary(
    private val file: File,
) {
    /**
     * Whole library state serialized as one JSON document; nextId is the counter used for numeric
     * playlist ids and history rowIds.
     */
    internal data class Snapshot(
        val tracks: List<TrackEntity> = emptyList(),
        val playlists: List<PlaylistEntity> = emptyList(),
        val playlistTracks: List<PlaylistTrackEntity> = emptyList(),
        val history: List<HistoryEntryEntity> = emptyList(),
        val searches: List<SearchHistoryEntity> = emptyList(),
        val nextId: Long = 1,
    )

    /**
     * Translations live in their own document so lyric caching never rewrites the library file.
     */
    internal data class TranslationSnapshot(
        val translations: List<TranslationEntity> = emptyList(),
    )

    /**
     * One JSON file plus its in-memory copy; parse returns null or throws for unusable text, and
     * sanitize runs on every snapshot read from disk, including the default.
     */
    internal inner class Table<S>(
        val tableFile: File,
        private val defaultValue: S,
        private val parse: (String) -> S?,
        val serialize: (S) -> String,
        private val sanitize: (S) -> S = { it },
    ) {
        val mutex = Mutex()
        // Null until the first load, which is what makes load go to disk.
        val state = MutableStateFlow<S?>(null)

        // Falls back to the .bak copy when the main file is missing or unreadable.
        private fun readDisk(): S {
            // If the main file is unusable but the .bak parses, the .bak is moved into place so
            // the next read succeeds directly; if neither parses, defaultValue is used and nothing
            // is written.
            val result = readValid(tableFile) ?: readValid(File("${tableFile.path}.bak"))?.also {
                runCatching {
                    tableFile.delete()
                    File("${tableFile.path}.bak").renameTo(tableFile)
                }
            } ?: defaultValue
            // Re-parses the main file, so a stale .bak is removed only once a readable main file
            // is known to exist, whether it was there already or was just restored.
            if (readValid(tableFile) != null) {
                runCatching { File("${tableFile.path}.bak").delete() }
            }
            return sanitize(result)
        }

        private fun readValid(candidate: File): S? {
            // Missing and zero-length files count as unreadable, so a truncated write falls
            // through to the backup.
            if (!candidate.exists() || candidate.length() == 0L) return null
            // Any parse or IO exception becomes null here, so bad JSON is handled like a missing
            // file.
            return runCatching { candidate.bufferedReader().use { parse(it.readText()) } }.getOrNull()
        }

        fun load(): S {
            val cached = state.value
            // The cache is trusted only while the file still exists; if the file is deleted, the
            // next load re-reads, restoring .bak or falling back to the default.
            if (cached != null && tableFile.exists()) return cached
            val replacement = readDisk()
            state.value = replacement
            return replacement
        }

        // Writes to a pending file and keeps the previous one as .bak until the swap succeeds.
        fun saveSnapshot(target: File, json: String) {
            val pending = File("${target.path}.pending")
            val backup = File("${target.path}.bak")
            FileOutputStream(pending).use { output ->
                output.write(json.toByteArray(Charsets.UTF_8))
                // Flushes the bytes to the device before any rename, so the swapped-in file cannot
                // be empty after a crash.
                output.fd.sync()
            }
            // The old file is kept as .bak rather than deleted; if the process dies before the
            // next rename, readDisk restores it.
            if (target.exists() && !target.renameTo(backup)) error("Cannot prepare library cache")
            if (!pending.renameTo(target)) {
                // Puts the previous file back before failing, so a failed swap leaves the old data
                // in place.
                backup.renameTo(target)
                error("Cannot replace library cache")
            }
            // Once the new file is in place the backup is removed; readDisk would also drop it on
            // the next read.
            if (backup.exists() && !backup.delete()) error("Cannot finish library cache write")
        }
    }

    private val gson = Gson()

    internal val library = Table(
        file,
        Snapshot(),
        {
            // Gson can leave these non-null-typed lists null, for example from an explicit JSON
            // null; requireNotNull throws, readValid turns that into null, and the .bak copy or
            // default is used instead.
            gson.fromJson(it, Snapshot::class.java)?.also {
                requireNotNull(it.tracks)
                requireNotNull(it.playlists)
                requireNotNull(it.playlistTracks)
                requireNotNull(it.history)
                requireNotNull(it.searches)
            }
        },
        { gson.toJson(it) },
        { snapshot ->
            // Keeps nextId above every id already handed out.
            val highestId =
                maxOf(
                    snapshot.playlists.maxOfOrNull { it.id } ?: 0L,
                    snapshot.history.maxOfOrNull { it.rowId } ?: 0L,
                    0L,
                )
            // Example: playlist ids up to 7, history rowIds up to 12 and a stored nextId of 5 give
            // nextId 13. Track ids are strings and are not counted.
            if (snapshot.nextId <= highestId) snapshot.copy(nextId = highestId + 1) else snapshot
        },
    )

    /**
     * Stored beside the library file in the same directory; no sanitize step, since this document
     * has no id counter.
     */
    private val translationStore = Table(
        File(file.parentFile ?: file, "translations.json"),
        TranslationSnapshot(),
        {
            gson.fromJson(it, TranslationSnapshot::class.java)?.also {
                requireNotNull(it.translations)
            }
        },
        { gson.toJson(it) },
    )

    /**
     * Newest first by timestamp; every track list below uses this order.
     */
    private fun List<TrackEntity>.sorted() = sortedWith(TracksByTimestampDesc())

    /**
     * Case-insensitive substring match on any of the three fields; an empty query matches every
     * track.
     */
    private fun TrackEntity.matches(query: String) =
        listOf(title, artist, album).any { it.contains(query, ignoreCase = true) }

    private val tracks =
        object : TrackDao {
            override fun getAllTracksFlow(): Flow<List<TrackEntity>> =
                library.observe { snapshot -> snapshot.tracks.sorted() }

            override fun getOfflineTracksFlow(): Flow<List<TrackEntity>> =
                library.observe { snapshot ->
                    snapshot.tracks
                        .filter { it.downloadState == DownloadState.COMPLETED_OFFLINE }
                        .sorted()
                }

            override suspend fun getOfflineTracks(): List<TrackEntity> =
                library.read { snapshot ->
                    snapshot.tracks
                        .filter { it.downloadState == DownloadState.COMPLETED_OFFLINE }
                        .sorted()
                }

            override fun getLikedTracksFlow(): Flow<List<TrackEntity>> =
                library.observe { snapshot -> snapshot.tracks.filter { it.isLiked }.sorted() }

            override suspend fun getLikedTracks(): List<TrackEntity> =
                library.read { snapshot -> snapshot.tracks.filter { it.isLiked }.sorted() }

            override fun searchTracksFlow(query: String): Flow<List<TrackEntity>> =
                library.observe { snapshot ->
                    snapshot.tracks.filter { it.matches(query) }.sorted()
                }

            override fun searchLikedTracksFlow(query: String): Flow<List<TrackEntity>> =
                library.observe { snapshot ->
                    snapshot.tracks.filter { it.isLiked && it.matches(query) }.sorted()
                }

            override fun searchOfflineTracksFlow(query: String): Flow<List<TrackEntity>> =
                library.observe { snapshot ->
                    snapshot.tracks
                        .filter { it.downloadState == DownloadState.COMPLETED_OFFLINE && it.matches(query) }
                        .sorted()
                }

            override suspend fun getTrackById(id: String): TrackEntity? =
                library.read { snapshot -> snapshot.tracks.firstOrNull { it.id == id } }

            // An id that is not present leaves the track list unchanged.
            override suspend fun updateLikedStatus(id: String, isLiked: Boolean) = library.change { snapshot ->
                snapshot.copy(tracks = snapshot.tracks.map { if (it.id == id) it.copy(isLiked = isLiked) else it })
            }

            override suspend fun clearLikedStatus() = library.change { snapshot ->
                snapshot.copy(tracks = snapshot.tracks.map { it.copy(isLiked = false) })
            }

            // Upsert: any track with the same id is removed and the new one appended, so ids stay
            // unique; list order does not matter because reads sort.
            override suspend fun insertTrack(track: TrackEntity) = library.change { snapshot ->
                snapshot.copy(tracks = snapshot.tracks.filterNot { it.id == track.id } + track)
            }

            // Same upsert, so updating a track that is not stored inserts it.
            override suspend fun updateTrack(track: TrackEntity) = insertTrack(track)

            override suspend fun deleteTrack(track: TrackEntity) = library.change { snapshot ->
                snapshot.copy(tracks = snapshot.tracks.filterNot { it.id == track.id })
            }
        }

    private val playlists = CacheLibraryPlaylistDao(this)

    /**
     * After sorting, distinctBy keeps only the first entry per track, so each track appears once;
     * a negative limit is treated as 0.
     */
    private fun Snapshot.recent(limit: Int) = history
        .sortedWith(HistoryByPlayedAtDesc())
        .distinctBy { it.trackId }
        .take(limit.coerceAtLeast(0))

    private val history =
        object : HistoryDao {
            // The new entry takes rowId from nextId, and the counter advances even if the
            // 300-entry cap then drops that entry after sorting.
            override suspend fun insert(entry: HistoryEntryEntity) = library.change { snapshot ->
                snapshot.copy(
                    history =
                        (snapshot.history + entry.copy(rowId = snapshot.nextId))
                            .sortedWith(InsertHistoryComparator())
                            .take(300),
                    nextId = snapshot.nextId + 1,
                )
            }

            // Matches on track and exact play time together, so the same track played at another
            // time is not a hit.
            override suspend fun contains(trackId: String, playedAt: Long): Boolean = library.read { snapshot ->
                snapshot.history.any { it.trackId == trackId && it.playedAt == playedAt }
            }

            override fun recentFlow(limit: Int): Flow<List<HistoryEntryEntity>> =
                library.observe { it.recent(limit) }

            // Uses the same deduplicated recent view as recentFlow, so each track appears at most
            // once here too.
            override fun fullHistoryFlow(limit: Int): Flow<List<HistoryEntryEntity>> =
                library.observe { it.recent(limit) }

            override suspend fun getRecentHistory(limit: Int): List<HistoryEntryEntity> =
                library.read { it.recent(limit) }

            // Counts distinct tracks across all stored history, regardless of any limit used by
            // the list queries.
            override fun distinctCountFlow(): Flow<Int> =
                library.observe { snapshot -> snapshot.history.distinctBy { it.trackId }.size }

            // Re-applies the 300-entry cap using the trim ordering; nextId is left untouched.
            override suspend fun trim() = library.change { snapshot ->
                snapshot.copy(
                    history =
                        snapshot.history
                            .sortedWith(TrimHistoryComparator())
                            .take(300),
                )
            }

            override suspend fun clear() = library.change { it.copy(history = emptyList()) }
        }

    private val searches =
        object : SearchHistoryDao {
            // Unlike recent, limit is passed to take unchanged, so a negative value makes take
            // throw IllegalArgumentException.
            override fun getRecentQueriesFlow(limit: Int): Flow<List<String>> =
                library.observe { snapshot ->
                    snapshot.searches
                        .sortedWith(SearchRecentQueriesFlowComparator())
                        .take(limit)
                        .map { it.query }
                }

            override suspend fun getRecentQueries(limit: Int): List<String> = library.read { snapshot ->
                snapshot.searches.sortedWith(SearchRecentQueriesComparator()).take(limit).map { it.query }
            }

            // The prefix match ignores case and runs after sorting, so the first ten matches in
            // comparator order are returned.
            override suspend fun getSuggestions(prefix: String): List<String> = library.read { snapshot ->
                snapshot.searches
                    .sortedWith(SearchSuggestionsComparator())
                    .filter { it.query.startsWith(prefix, true) }
                    .take(10)
                    .map { it.query }
            }

            // Replaces an entry with exactly the same query text (case-sensitive) and keeps at
            // most 100 entries in the sorted order.
            override suspend fun insertOrUpdate(entity: SearchHistoryEntity) = library.change { snapshot ->
                snapshot.copy(
                    searches =
                        (snapshot.searches.filterNot { it.query == entity.query } + entity).sortedWith(SearchInsertOrUpdateComparator())
                            .take(100),
                )
            }

            override suspend fun deleteQuery(query: String) = library.change { snapshot ->
                snapshot.copy(searches = snapshot.searches.filterNot { it.query == query })
            }

            override suspend fun clearAll() = library.change { it.copy(searches = emptyList()) }
        }

    private val translations =
        object : TranslationDao {
            override suspend fun getTranslation(lang: String, fingerprint: String, lineIndex: Int): String? =
                translationStore.read { snapshot ->
                    snapshot.translations
                        .firstOrNull {
                            it.targetLang == lang && it.songFingerprint == fingerprint && it.lineIndex == lineIndex
                        }?.translatedText
                }

            override suspend fun getAllTranslationsForSong(lang: String, fingerprint: String): List<TranslationEntity> =
                translationStore.read { snapshot ->
                    snapshot.translations.filter {
                        it.targetLang == lang && it.songFingerprint == fingerprint
                    }
                }

            override suspend fun insertTranslation(entity: TranslationEntity) = insertAll(listOf(entity))

            // New entities are placed first, so distinctBy keeps them over stored rows with the
            // same language, fingerprint and line; example: 10,000 stored plus 3 new keys drops
            // the last 3 stored rows.
            override suspend fun insertAll(entities: List<TranslationEntity>) = translationStore.change { snapshot ->
                snapshot.copy(
                    translations =
                        (entities + snapshot.translations).distinctBy { Triple(it.targetLang, it.songFingerprint, it.lineIndex) }
                            .take(10_000),
                )
            }

            // Keeps rows whose timestamp is at or after olderThanMs, so the argument is a cutoff
            // timestamp rather than an age.
            override suspend fun deleteOldTranslations(olderThanMs: Long) = translationStore.change { snapshot ->
                snapshot.copy(translations = snapshot.translations.filter { it.timestamp >= olderThanMs })
            }

            override suspend fun clearAll() = translationStore.change { it.copy(translations = emptyList()) }
        }

    /**
     * Runs the cacheDir-to-filesDir migration before the tables are built on the resolved file.
     */
    constructor(context: Context) : this(resolveFile(context))

    /**
     * Each accessor returns the same DAO instance every time, so all callers share one cached
     * snapshot per file.
     */
    fun trackDao(): TrackDao = tracks

    fun playlistDao(): PlaylistDao = playlists

    fun historyDao(): HistoryDao = history

    fun searchHistoryDao(): SearchHistoryDao = searches

    fun translationDao(): TranslationDao = translations

    companion object {
        fun resolveFile(context: Context): File {
            val primary = File(context.filesDir, "library/snapshot.json")
            val legacy = File(context.cacheDir, "library/snapshot.json")
            // With no legacy file there is nothing to migrate, and the primary path is returned
            // even if it does not exist yet.
            if (!legacy.exists()) return primary

            runCatching {
                // Copies the legacy snapshot only when the primary is absent or older, so newer
                // data in filesDir is never overwritten.
                if (!primary.exists() || legacy.lastModified() > primary.lastModified()) {
                    primary.parentFile?.mkdirs()
                    legacy.copyTo(primary, overwrite = true)
                }
                // The legacy file and its backup are deleted only after the primary holds data;
                // any IO failure in this block is swallowed and the primary path is still
                // returned.
                if (primary.exists() && primary.length() > 0) {
                    legacy.delete()
                    File("${legacy.path}.bak").delete()
                }
            }
            return primary
        }
    }
}
