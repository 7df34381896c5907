package com.fentafen.presentation.home

/**
 * Six hours is 21,600,000 ms; without a cache this always reports stale.
 */
class HomeShelvesStaleCheck(private val model: HomeViewModel) {
    // Cached shelves older than six hours count as stale; no cache is always stale.
    suspend fun check(): Boolean = model.homeShelvesCache?.isStale(21_600_000L) ?: true
}
