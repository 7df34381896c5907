package com.fentafen.domain.repository

/** Where a resolved stream comes from. */
enum class AudioSourceType {
    YOUTUBE,
    /**
     * Lyrics lookup treats NEWPIPE as YOUTUBE.
     */
    NEWPIPE,
    JIOSAAVN,
    UNKNOWN,
}
