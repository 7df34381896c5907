/*
 * Orders history entries by playedAt descending, so the newest entries come first.
 */
package com.fentafen.data.local

import com.fentafen.data.local.db.HistoryEntryEntity

internal class TrimHistoryComparator : Comparator<HistoryEntryEntity> {
    override fun compare(a: HistoryEntryEntity, b: HistoryEntryEntity): Int =
        compareValues(b.playedAt, a.playedAt)
}
