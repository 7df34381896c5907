/*
 * Tracks artwork URLs through pending, active, completed and failed maps under one lock. offer
 * admits a URL unless it is active, recently completed, failed too often or already pending. An
 * immediate item can upgrade a pending duplicate, or displace the newest non-immediate pending
 * item when full. poll hands out immediate items first and marks them active. finish frees that
 * active slot and records the outcome. Completed and failed records expire by age and are pruned
 * on each offer.
 */
package com.fentafen.core.image

import java.util.HashSet
import java.util.LinkedHashMap

/**
 * Scheduler state for artwork preloading: pending, active, recently completed and failed URLs.
 */
class ArtworkPreloadQueue(
    private val capacity: Int = 256,
    private val successCapacity: Int = 512,
    private val successTtlMs: Long = 120_000L,
    private val maxFailedAttempts: Int = 2,
    private val failedRetryTtlMs: Long = 60_000L,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 }
) {
    private val pending = LinkedHashMap<String, PendingArtwork>()
    private val active = HashSet<String>()
    private val completed = LinkedHashMap<String, Long>()
    private val failed = LinkedHashMap<String, Pair<Int, Long>>()

    @Synchronized
    fun offer(item: PendingArtwork): Boolean {
        val now = nowMs()
        completed.entries.removeAll { now - it.value >= successTtlMs }
        failed.entries.removeAll { now - it.value.second >= failedRetryTtlMs }
        // A URL is refused once it has maxFailedAttempts failures (two by default), until its
        // record ages out.
        if (failed[item.url]?.first?.let { it >= maxFailedAttempts } == true) return false
        if (item.url in active || item.url in completed) return false

        pending[item.url]?.let {
            if (item.immediate && !it.immediate) pending[item.url] = item
            return false
        }
        // Capacity counts pending and active together.
        if (pending.size + active.size >= capacity) {
            val idle = if (item.immediate) pending.values.lastOrNull { !it.immediate } else null
            if (idle != null) pending.remove(idle.url) else return false
        }
        pending[item.url] = item
        return true
    }

    @Synchronized
    fun poll(immediateOnly: Boolean = false): PendingArtwork? {
        val item = pending.values.firstOrNull { it.immediate }
            ?: if (!immediateOnly) pending.values.firstOrNull() else null
        if (item != null) {
            pending.remove(item.url)
            active.add(item.url)
        }
        return item
    }

    @Synchronized
    fun finish(item: PendingArtwork, success: Boolean, countFailure: Boolean = !success) {
        active.remove(item.url)
        if (success) {
            failed.remove(item.url)
            completed[item.url] = nowMs()
            while (completed.size > successCapacity) completed.remove(completed.keys.first())
        } else if (countFailure) {
            // The timestamp is refreshed on every failure, so the retry window runs from the
            // latest failure.
            val (count, _) = failed[item.url] ?: (0 to nowMs())
            failed[item.url] = (count + 1) to nowMs()
            while (failed.size > capacity) failed.remove(failed.keys.first())
        }
    }

    @Synchronized
    fun trim() {
        completed.clear()
        failed.clear()
    }
}
