/*
 * Deletes all stored search history through the DAO. Cancellation is rethrown, while any other
 * failure is only logged.
 */
package com.fentafen.data.repository

import android.util.Log
import com.fentafen.data.local.db.SearchHistoryDao

internal suspend fun MusicRepositoryImpl.clearPersistedSearchHistory(dao: SearchHistoryDao) {
    try {
        dao.clearAll()
    } catch (e: Exception) {
        rethrowCancellation(e)
        Log.w("MusicRepository", "Unable to clear persisted search history", e)
    }
}
