package com.fentafen.domain.model

/**
 * One lyric line starting at [timestampMs]; [wordCues] holds per-word timing when the source has it.
 */
data class LyricLine(
    val timestampMs: Long,
    val words: String,
    val isInstrumental: Boolean = false,
    val wordCues: List<WordCue>? = null,
    val isEstimated: Boolean = false,
)
