/*
 * Updates a cache table read-modify-write under its mutex on the IO dispatcher.
 */
package com.fentafen.data.local

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun <S> CacheLibrary.Table<S>.change(transform: (S) -> S) {
    withContext(Dispatchers.IO) {
        mutex.withLock {
            val newState = transform(load())
            tableFile.parentFile?.mkdirs()
            saveSnapshot(tableFile, serialize(newState))
            // Set only after saveSnapshot returns, so a failed save leaves observers on the old
            // state.
            state.value = newState
        }
    }
}
