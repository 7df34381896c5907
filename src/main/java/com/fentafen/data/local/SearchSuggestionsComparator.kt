/*
 * Sorts search history entries newest first by timestamp, because the arguments are swapped.
 */
package com.fentafen.data.local

import com.fentafen.data.local.db.SearchHistoryEntity

class SearchSuggestionsComparator : Comparator<SearchHistoryEntity> {
    override fun compare(a: SearchHistoryEntity, b: SearchHistoryEntity) =
        compareValues(b.timestamp, a.timestamp)
}
