/*
 * Writes the trimmed query with the current time as a history row through the DAO, and only logs
 * other storage failures.
 */
package com.fentafen.data.repository

import android.util.Log
import com.fentafen.data.local.db.SearchHistoryDao
import com.fentafen.data.local.db.SearchHistoryEntity

/** Stores or refreshes a search history entry for the trimmed query. */
internal suspend fun saveSearchQuery(
    dao: SearchHistoryDao,
    trimmed: String,
    repository: MusicRepositoryImpl
) {
    try {
        dao.insertOrUpdate(
            SearchHistoryEntity(
                query = trimmed,
                timestamp = System.currentTimeMillis()
            )
        )
    } catch (e: Exception) {
        // The repository's cancellation check runs first, before the failure is logged as a
        // warning.
        repository.rethrowCancellation(e)
        Log.w("MusicRepository", "Unable to persist search history", e)
    }
}
