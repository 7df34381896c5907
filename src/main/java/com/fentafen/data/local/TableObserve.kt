package com.fentafen.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * Each collector gets its own flow that first loads the table, then follows state.
 */
internal fun <S, T> CacheLibrary.Table<S>.observe(
    mapper: (S) -> T,
): Flow<T> = flow {
    // Loads the table once so the state holds a value before it is observed.
    read { }
    // Null states are skipped and equal mapped values are emitted only once.
    emitAll(state.filterNotNull().map(mapper).distinctUntilChanged())
}
