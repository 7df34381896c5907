package com.fentafen.domain.model

/**
 * A single timed word of a lyric line, from [startMs] up to [endMs].
 */
data class WordCue(
    val text: String,
    val startMs: Long,
    val endMs: Long,
)
