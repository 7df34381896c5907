package com.fentafen.data.player

import android.os.SystemClock

/**
 * Lightweight bandwidth estimate + rebuffer penalty used to cap the audio
 * quality tier. Byte counting is guarded by a lock.
 */
internal object AdaptiveQualityController {

    private const val WINDOW_MS = 900L
    private const val ALPHA = 0.40
    /** After a rebuffer, hard-cap to saver for this long. */
    private const val REBUFFER_PENALTY_MS = 90_000L
    private const val STALE_MS = 5 * 60_000L

    private const val TIER_SAVER = 0
    private const val TIER_MEDIUM = 1
    private const val TIER_HIGH = 2

    /** Below this, cap to saver. */
    private const val SLOW_KBPS = 160.0
    /** Below this but above [SLOW_KBPS]: medium as the ceiling. */
    private const val MEDIUM_KBPS = 420.0

    private val lock = Any()
    private var windowStartMs = 0L
    private var windowBytes = 0L
    @Volatile private var avgKbps = 0.0
    @Volatile private var updatedAtMs = 0L
    @Volatile private var penaltyUntilMs = 0L

    fun recordBytes(bytes: Long) {
        if (bytes <= 0L) return
        val now = SystemClock.elapsedRealtime()
        var kbpsSample = -1.0
        synchronized(lock) {
            if (windowStartMs == 0L) windowStartMs = now
            windowBytes += bytes
            val elapsed = now - windowStartMs
            if (elapsed >= WINDOW_MS) {
                // Bytes times 8 over milliseconds gives kbps directly, e.g. 90,000 bytes in 900 ms
                // is 800 kbps.
                kbpsSample = (windowBytes * 8.0) / elapsed.toDouble()
                windowStartMs = now
                windowBytes = 0L
            }
        }
        // Only a closed window yields a sample; -1 means the window is still open.
        if (kbpsSample > 0.0) {
            avgKbps = when {
                // The first sample seeds the average so it does not start from zero.
                avgKbps <= 0.0 -> kbpsSample
                else -> ALPHA * kbpsSample + (1.0 - ALPHA) * avgKbps
            }
            updatedAtMs = now
        }
    }

    fun noteRebuffer() {
        penaltyUntilMs = SystemClock.elapsedRealtime() + REBUFFER_PENALTY_MS
    }

    fun measuredKbps(): Double {
        val age = SystemClock.elapsedRealtime() - updatedAtMs
        // No estimate, one older than five minutes, or a negative age all read as unknown (0).
        if (updatedAtMs <= 0L || age !in 0L..STALE_MS) return 0.0
        return avgKbps
    }

    /**
     * User-selected tier is a ceiling; measured bandwidth and rebuffer history
     * can only lower it, until the penalty expires and a fresh estimate allows recovery.
     */
    fun effectiveTier(userTier: String): String {
        // Any unrecognised tier name is treated as high.
        val pref = when (userTier.lowercase()) {
            "saver" -> TIER_SAVER
            "medium" -> TIER_MEDIUM
            else -> TIER_HIGH
        }
        val kbps = measuredKbps()
        val cap = when {
            // An unknown bandwidth never lowers the tier; only the user choice or a penalty does.
            kbps <= 0.0 -> TIER_HIGH
            kbps < SLOW_KBPS -> TIER_SAVER
            kbps < MEDIUM_KBPS -> TIER_MEDIUM
            else -> TIER_HIGH
        }
        // During the rebuffer penalty saver is forced, whatever the bandwidth says.
        val fromRebuffer = if (SystemClock.elapsedRealtime() < penaltyUntilMs) TIER_SAVER else TIER_HIGH
        val effective = minOf(pref, cap, fromRebuffer)
        return when (effective) {
            TIER_SAVER -> "saver"
            TIER_MEDIUM -> "medium"
            else -> "high"
        }
    }

    /** Clears the bandwidth estimate and the rebuffer penalty. */
    fun reset() {
        synchronized(lock) {
            windowStartMs = 0L
            windowBytes = 0L
        }
        avgKbps = 0.0
        updatedAtMs = 0L
        penaltyUntilMs = 0L
    }
}
