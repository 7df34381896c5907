package com.fentafen.data.repository

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

private const val SKIP_SEGMENTS_URL = "https://sponsor.ajay.app/api/skipSegments"

/**
 * The non-music parts (intros, talk, outros) of a YouTube video that listeners marked for skipping,
 * as [start, end] seconds; empty when none are known.
 */
suspend fun MusicRepositoryImpl.getSkipSegments(videoId: String): List<Pair<Long, Long>> {
    val url = SKIP_SEGMENTS_URL.toHttpUrl().newBuilder()
        .addQueryParameter("videoID", videoId)
        .addQueryParameter("categories", "[\"music_offtopic\"]")
        .build()
    return withCancellableResponse(Request.Builder().url(url).build()) { response -> parseSkipSegments(response) }
}
