/*
 * Queries the LRCLIB service by separate track and artist fields, passing a null artist when the
 * primary artist is blank.
 */
package com.fentafen.data.repository

import com.fentafen.data.remote.model.LrcResponse

internal suspend fun MusicRepositoryImpl.searchLyricsByFieldsCandidate(
    cleanTitle: String,
    primaryArtist: String,
): List<LrcResponse> =
    lrcLibService.searchLyricsByFields(
        trackName = cleanTitle,
        artistName = primaryArtist.takeIf { it.isNotBlank() },
    )
