package com.fentafen.presentation.artist

import kotlin.comparisons.compareValues

/**
 * Internal helper class for sorting pairs by descending size of their list.
 */
internal class ListSizeComparator<T> : Comparator<Pair<T, List<Any>>> {
    override fun compare(o1: Pair<T, List<Any>>, o2: Pair<T, List<Any>>): Int {
        // Sizes are swapped so the longest list comes first; lists of equal size compare as equal.
        return compareValues(o2.second.size, o1.second.size)
    }
}
