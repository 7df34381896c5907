/*
 * Remembers for a limited time that a stream failed for a track and URL. Each report stores an
 * expiry of now + ttlMs, and every call first prunes expired entries. The map is capped at
 * maxEntries by evicting the least recently touched key. All public methods are synchronized on
 * the instance.
 */
package com.fentafen.data.repository

class FailedStreamRegistry(
    private val maxEntries: Int = 256,
    private val ttlMs: Long = 120_000L,
    private val clockMs: () -> Long = System::currentTimeMillis,
) {
    /**
     * Access-ordered, so reads and writes move a key to the end and the iterator's first entry is
     * the least recently used one to evict.
     */
    private val entries = LinkedHashMap<String, Long>(16, 0.75f, true)

    init {
        require(maxEntries > 0)
        require(ttlMs > 0L)
    }

    @Synchronized
    fun report(trackId: String, url: String?): Boolean {
        val key = key(trackId, url) ?: return false
        val now = clockMs()
        removeExpired(now)
        entries[key] = now + ttlMs
        while (entries.size > maxEntries) {
            val iterator = entries.entries.iterator()
            if (!iterator.hasNext()) break
            iterator.next()
            iterator.remove()
        }
        return true
    }

    @Synchronized
    fun isFailed(trackId: String, url: String?): Boolean {
        val key = key(trackId, url) ?: return false
        val now = clockMs()
        removeExpired(now)
        // Example: reported at 1000 with ttl 120000 gives expiry 121000; at 121000 removeExpired
        // has already dropped it, so this returns false.
        return (entries[key] ?: return false) > now
    }

    @Synchronized
    fun clear(trackId: String? = null) {
        if (trackId == null) {
            entries.clear()
        } else {
            // The trailing "|" matches the key format, so clearing id "a" leaves keys of id "ab"
            // intact.
            val prefix = "${trackId.trim()}|"
            entries.keys.removeAll { it.startsWith(prefix) }
        }
    }

    @Synchronized
    internal fun sizeForTest(): Int {
        removeExpired(clockMs())
        return entries.size
    }

    private fun key(trackId: String, url: String?): String? {
        // A blank id or null url yields no key, so report and isFailed return false for it.
        val id = trackId.trim().ifBlank { return null }
        val urlKey = url?.let(::streamSourceFingerprint) ?: return null
        return "$id|$urlKey"
    }

    private fun removeExpired(now: Long) {
        entries.entries.removeAll { it.value <= now }
    }
}
