package com.fentafen.data.player

import com.fentafen.domain.model.Track

/** Picks at most five distinct remote tracks, other than the current one, to prefetch at startup. */
internal fun startupPrefetchCandidates(
    tracks: List<Track>,
    limit: Int = 5,
    currentTrackId: String? = null,
): List<Track> = tracks
    .asSequence()
    .filter { !it.id.isBlank() && it.id != currentTrackId && !it.isDownloaded }
    .filter { track ->
        val source = track.localFilePath ?: track.streamingUrl.orEmpty()
        // Local, content, file and encrypted sources are skipped because they need no network
        // prefetch.
        !source.startsWith("content://") && !source.startsWith("file://") &&
            !source.startsWith("encrypted://") && !source.startsWith("/")
    }
    .distinctBy { it.id }
    .take(limit.coerceIn(0, 5))
    .toList()
