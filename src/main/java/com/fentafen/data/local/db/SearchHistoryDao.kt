/*
 * Declares search-history access: a limited query list as a Flow or as a one-shot suspend call,
 * prefix suggestions, an insert-or-update write and deletions.
 */
package com.fentafen.data.local.db

import kotlinx.coroutines.flow.Flow

/** Saved search queries, newest first. */
interface SearchHistoryDao {
    fun getRecentQueriesFlow(limit: Int): Flow<List<String>>

    suspend fun getRecentQueries(limit: Int): List<String>

    suspend fun getSuggestions(prefix: String): List<String>

    suspend fun insertOrUpdate(entity: SearchHistoryEntity)

    suspend fun deleteQuery(query: String)

    suspend fun clearAll()
}
