/*
 * Fetches Saavn lyric lines for a source id through fetchSaavnLyricsById.
 */
package com.fentafen.data.repository

import com.fentafen.domain.model.LyricLine

internal suspend fun MusicRepositoryImpl.saavnLyrics(effectiveSourceId: String): List<LyricLine>? {
    return fetchSaavnLyricsById(effectiveSourceId)
}
