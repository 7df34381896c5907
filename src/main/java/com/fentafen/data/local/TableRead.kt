/*
 * Runs block on the loaded table state under the table mutex, on the IO dispatcher.
 */
package com.fentafen.data.local

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun <S, R> CacheLibrary.Table<S>.read(block: (S) -> R): R = withContext(Dispatchers.IO) {
    mutex.withLock {
        block(load())
    }
}
