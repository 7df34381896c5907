/*
 * Fetches a track's lyric translations from the music repository.
 */
package com.fentafen.presentation.lyrics

import com.fentafen.AppDependencies
import com.fentafen.domain.model.LyricLine
import com.fentafen.domain.model.Track

internal suspend fun loadLyricTranslations(
    track: Track?,
    dependencies: AppDependencies,
    lyrics: List<LyricLine>,
    language: String,
): Map<Int, String> {
    // With no track, an empty map is returned without calling the repository.
    val selectedTrack = track ?: return emptyMap()
    // orEmpty turns a null result into an empty map as well.
    return dependencies.musicRepository.getLyricTranslations(
        track = selectedTrack,
        lyrics = lyrics,
        language = language,
    ).orEmpty()
}
