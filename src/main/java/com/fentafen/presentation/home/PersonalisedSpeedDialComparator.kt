package com.fentafen.presentation.home

// Orders pairs by their score, highest first.
class PersonalisedSpeedDialComparator<T> : Comparator<Pair<T, Double>> {
    /**
     * Arguments are swapped, so higher scores sort first; equal scores compare as zero.
     */
    override fun compare(a: Pair<T, Double>, b: Pair<T, Double>): Int {
        return compareValues(b.second, a.second)
    }
}
