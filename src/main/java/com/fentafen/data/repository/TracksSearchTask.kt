/*
 * Runs one song search for a query and returns a merged track list paired with an optional
 * continuation token. The trimmed query goes to a parallel provider search; YouTube results come
 * first, catalog songs follow, and text-equal title and artist pairs are dropped. Each kept track
 * takes its local path, download state, encryption IV and liked flag from the track DAO row with
 * the same id. Only when that merge yields nothing is the legacy catalog service tried, and that
 * path always returns a null token.
 */
package com.fentafen.data.repository

import android.util.Log
import com.fentafen.data.local.db.DownloadState
import com.fentafen.data.remote.EchoSaavnQualityUrl
import com.fentafen.data.remote.EchoSaavnService
import com.fentafen.data.remote.HtmlEntities
import com.fentafen.domain.model.Track
import kotlinx.coroutines.coroutineScope

internal class TracksSearchTask(
    private val query: String,
    private val repository: MusicRepositoryImpl,
) {
    /**
     * A blank or whitespace-only query returns an empty list and a null token without calling any
     * provider.
     */
    suspend fun run(): Pair<List<Track>, String?> {
        val normalized = query.trim()
        if (normalized.isEmpty()) return Pair(emptyList(), null)

        // The three results are destructured in order: YouTube tracks, a continuation token passed
        // back only with merged results, and catalog songs.
        val (youTubeTracks, continuation, apiSongs) = coroutineScope {
            // coroutineScope only returns once the parallel search has finished, and an exception
            // from it propagates out of run.
            ParallelProviderSearch(normalized, repository)(this)
        }

        val finalTracks = mutableListOf<Track>()
        // Keys are lowercased, trimmed title and artist joined by an underscore, so a catalog song
        // matching a YouTube track by text is dropped even when its id differs; YouTube tracks come
        // first and win.
        val seen = mutableSetOf<String>()

        // 1. Process YouTube tracks
        youTubeTracks.forEach { rawTrack ->
            val track = repository.withCatalogTextDecoded(rawTrack)
            val nameKey = track.title.lowercase().trim()
            val artistKey = track.artist.lowercase().trim()
            val dedupeKey = "${nameKey}_$artistKey"

            if (!seen.contains(dedupeKey)) {
                seen.add(dedupeKey)
                // With no stored row, the track gets no local path and an IV of null, and is
                // neither downloaded nor liked.
                val trackEntity = repository.trackDao.getTrackById(track.id)
                finalTracks.add(
                    track.copy(
                        localFilePath = trackEntity?.localFilePath,
                        isDownloaded = trackEntity?.downloadState == DownloadState.COMPLETED_OFFLINE,
                        encryptionIv = trackEntity?.encryptionIv,
                        isLiked = trackEntity?.isLiked ?: false
                    )
                )
            }
        }

        // 2. Process EchoSaavn songs
        apiSongs.forEach { song ->
            val img = EchoSaavnService.getBestImageUrl(song.image)

            val primaryArtists = song.artists.primary.joinToString(", ") { HtmlEntities.decode(it.name) }
            val allArtistsRaw = song.artists.all.joinToString(", ") { HtmlEntities.decode(it.name) }
            // Primary artists win over the full list, e.g. primary ["A"] and all ["A", "B"] gives
            // "A". Names are entity-decoded before joining, so the dedupe key below compares
            // decoded text.
            val artist = if (primaryArtists.isNotBlank()) primaryArtists
                         else if (allArtistsRaw.isNotBlank()) allArtistsRaw
                         else "Unknown Artist"

            val nameDecoded = HtmlEntities.decode(song.name)

            val nameKey = nameDecoded.lowercase().trim()
            val artistKey = artist.lowercase().trim()
            val dedupeKey = "${nameKey}_$artistKey"

            if (!seen.contains(dedupeKey)) {
                seen.add(dedupeKey)

                // Blank URLs are removed first, so the last-entry fallback in pickQualityUrl never
                // returns an empty string.
                val encryptedUrlPack = song.downloadUrl.filter { it.url.isNotBlank() }
                val desiredQualityPref = repository.requestedQualityPref()
                // Any preference other than "saver" or "medium", including an unknown value, asks
                // for 320kbps and then 160kbps.
                val encryptedUrl = when (desiredQualityPref) {
                    "saver" -> pickQualityUrl(encryptedUrlPack, "96kbps", "160kbps")
                    "medium" -> pickQualityUrl(encryptedUrlPack, "160kbps", "96kbps")
                    else -> pickQualityUrl(encryptedUrlPack, "320kbps", "160kbps")
                }

                val trackEntity = repository.trackDao.getTrackById(song.id)
                // Album is left empty. Duration arrives in seconds and is scaled to milliseconds,
                // e.g. 215 becomes 215000, and a missing duration becomes 0.
                finalTracks.add(
                    Track(
                        id = song.id,
                        title = nameDecoded,
                        artist = artist,
                        album = "",
                        albumArtUrl = img,
                        durationMs = (song.duration ?: 0) * 1000L,
                        streamingUrl = encryptedUrl,
                        localFilePath = trackEntity?.localFilePath,
                        isDownloaded = trackEntity?.downloadState == DownloadState.COMPLETED_OFFLINE,
                        encryptionIv = trackEntity?.encryptionIv,
                        isLiked = trackEntity?.isLiked ?: false,
                    ),
                )
            }
        }

        // A non-empty merge returns here with the provider's token, so the legacy service is never
        // queried.
        if (finalTracks.isNotEmpty()) {
            return Pair(finalTracks, continuation)
        }

        try {
            // Legacy catalog only used if both passes above yield nothing.
            val legacy = repository.musicCatalogService ?: return Pair(emptyList(), null)
            val envelope = legacy.searchSongs(normalized)
            val rows = envelope?.results
            // A null envelope, a false status, or null or empty results all count as no match.
            if (envelope == null || !envelope.status || rows == null || rows.isEmpty()) {
                return Pair(emptyList(), null)
            }

            val legacyTracks = mutableListOf<Track>()
            rows.forEach { item ->
                val mapped = repository.mapSearchItemToTrack(item)
                val trackEntity = repository.trackDao.getTrackById(mapped.id)
                legacyTracks.add(
                    mapped.copy(
                        localFilePath = trackEntity?.localFilePath,
                        isDownloaded = trackEntity?.downloadState == DownloadState.COMPLETED_OFFLINE,
                        encryptionIv = trackEntity?.encryptionIv,
                        isLiked = trackEntity?.isLiked ?: false
                    )
                )
            }
            return Pair(legacyTracks, null)

        } catch (e: Exception) {
            // Any exception that rethrowCancellation lets through is logged at debug level and
            // turned into an empty result, so legacy failures never reach the caller.
            repository.rethrowCancellation(e)
            Log.d("MusicRepository", "Legacy catalog search unavailable", e)
            return Pair(emptyList(), null)
        }
    }

    // Returns the URL of the first quality found in the given order, else the last available URL.
    private fun pickQualityUrl(urls: List<EchoSaavnQualityUrl>, vararg qualities: String): String? {
        // Example with the "saver" order on entries 160kbps and 320kbps: 96kbps has no match,
        // 160kbps does, so its URL is returned. With only a 48kbps entry, no quality matches and
        // that last entry's URL is returned. An empty list gives null.
        for (q in qualities) {
            val match = urls.firstOrNull { it.quality == q }
            if (match?.url != null) return match.url
        }
        return urls.lastOrNull()?.url
    }
}
