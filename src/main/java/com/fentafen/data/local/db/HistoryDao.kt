/*
 * Declares the listening-history operations, as suspend one-shot calls and as Flow streams that
 * emit whole lists; the two list Flows take a row limit with defaults of 50 and 300.
 */
package com.fentafen.data.local.db

import kotlinx.coroutines.flow.Flow

/** Listening history, one row per play. */
interface HistoryDao {
    suspend fun insert(entry: HistoryEntryEntity)

    suspend fun contains(trackId: String, playedAt: Long): Boolean

    fun recentFlow(limit: Int = 50): Flow<List<HistoryEntryEntity>>

    fun fullHistoryFlow(limit: Int = 300): Flow<List<HistoryEntryEntity>>

    suspend fun getRecentHistory(limit: Int): List<HistoryEntryEntity>

    fun distinctCountFlow(): Flow<Int>

    suspend fun trim()

    suspend fun clear()
}
