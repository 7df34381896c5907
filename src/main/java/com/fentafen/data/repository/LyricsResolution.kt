/*
 * Pairs resolved lyric lines with a flag telling whether they came from the primary source.
 */
package com.fentafen.data.repository

import com.fentafen.domain.model.LyricLine

data class LyricsResolution(
    val lines: List<LyricLine>,
    val fromPrimary: Boolean
)
