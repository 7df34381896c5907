package com.fentafen.core.image

import java.util.LinkedHashMap

/**
 * Remembers, for a limited time, which replacement URL succeeded for a primary artwork URL.
 * Entries expire after [ttlMs] and the oldest are evicted beyond [capacity].
 */
class ArtworkFallbackCache(
    private val capacity: Int = 256,
    private val ttlMs: Long = 60_000L,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 }
) {
    // Insertion order makes keys.first() the oldest record, used for eviction; values are URL and
    // record time.
    private val choices = LinkedHashMap<String, Pair<String, Long>>()

    @Synchronized
    fun preferred(primary: String?): String? {
        if (primary == null) return null
        val entry = choices[primary] ?: return null
        // Expired entries are removed lazily on lookup only.
        if (nowMs() - entry.second >= ttlMs) {
            choices.remove(primary)
            return null
        }
        return entry.first
    }

    fun record(primary: String?, successfulUrl: String) {
        synchronized(this) {
            val original = primary ?: return
            // A success on the primary URL itself needs no fallback, so any stored choice is
            // dropped.
            if (original == successfulUrl) {
                choices.remove(original)
                return
            }
            choices[original] = successfulUrl to nowMs()
            // A re-recorded key keeps its old insertion slot, so eviction follows first insertion,
            // not last update.
            while (choices.size > capacity) choices.remove(choices.keys.first())
        }
    }

    @Synchronized
    fun trim() = choices.clear()
}
