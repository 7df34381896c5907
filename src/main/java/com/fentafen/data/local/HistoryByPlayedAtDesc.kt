/*
 * Sorts history entries newest first by playedAt, because the arguments are swapped.
 */
package com.fentafen.data.local

import com.fentafen.data.local.db.HistoryEntryEntity

class HistoryByPlayedAtDesc : Comparator<HistoryEntryEntity> {
    override fun compare(a: HistoryEntryEntity, b: HistoryEntryEntity) =
        compareValues(b.playedAt, a.playedAt)
}
