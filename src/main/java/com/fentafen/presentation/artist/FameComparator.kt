package com.fentafen.presentation.artist

import com.fentafen.domain.model.Track
import kotlin.comparisons.compareValues

/**
 * Internal helper class for sorting tracks by descending fame level.
 * Tracks without a fame entry count as 0.
 */
internal class FameComparator(
    private val fame: HashMap<String, Float>
) : Comparator<Track> {
    override fun compare(o1: Track, o2: Track): Int {
        // Arguments are swapped so higher fame sorts first; equal fame, including two missing ids,
        // compares as 0.
        return compareValues(fame[o2.id] ?: 0f, fame[o1.id] ?: 0f)
    }
}
