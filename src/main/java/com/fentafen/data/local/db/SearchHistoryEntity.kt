package com.fentafen.data.local.db

/**
 * One saved search query; timestamp is the last time it was searched, in epoch milliseconds.
 */
data class SearchHistoryEntity(
    val query: String,
    val timestamp: Long = System.currentTimeMillis()
)
