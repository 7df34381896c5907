package com.fentafen.data.remote

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Call

/**
 * One resolution's share of time across all the requests NewPipe makes for it. [cancelled] and
 * [activeCall] let a cancelled coroutine stop the call in flight and every later one.
 */
class NewPipeRequestBudget(totalMs: Long) {
    /**
     * Set once on the wall clock at construction; every request of the resolution shares this
     * deadline.
     */
    private val deadlineMs = System.currentTimeMillis() + totalMs
    val cancelled = AtomicBoolean(false)
    /**
     * Holds the call in flight, and null between requests.
     */
    val activeCall = AtomicReference<Call?>(null)

    /** Milliseconds left before the deadline; zero or less means the budget is spent. */
    fun remainingMs(): Long = deadlineMs - System.currentTimeMillis()
}

/**
 * Anchored at both ends, so a longer string containing an id does not match.
 */
private val YOUTUBE_ID = Regex("^[A-Za-z0-9_-]{11}$")

/** A YouTube video id is exactly eleven characters of letters, digits, '_' and '-'. */
fun isValidYouTubeId(videoId: String?): Boolean = videoId != null && YOUTUBE_ID.matches(videoId)
