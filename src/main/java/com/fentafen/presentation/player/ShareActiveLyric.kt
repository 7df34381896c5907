package com.fentafen.presentation.player

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fentafen.domain.model.Track
import com.fentafen.presentation.lyrics.shareLyricsCard

/**
 * Renders the active lyric line of [song] into a share card; a failure is reported through
 * [showNotice].
 */
internal suspend fun shareActiveLyric(
    context: Context,
    song: Track,
    showNotice: (String) -> Unit,
    activeLine: MutableState<String>
) {
    // Reads the active line once at call time; later changes to the state don't alter this card.
    val shared = shareLyricsCard(
        context,
        song.title,
        song.artist,
        activeLine.value,
        song.albumArtUrl
    )
    // Only a false result is reported; nothing is shown on success.
    if (!shared) {
        showNotice("Couldn't create the lyric card")
    }
}
