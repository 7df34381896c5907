package com.fentafen.presentation.home

/**
 * Maps a list index to the key of the track at that index; an index outside the list throws.
 */
internal class LivePerformancesShelfKeyAt(
    private val key: (Any) -> Any?,
    private val tracks: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(tracks[index])
}
