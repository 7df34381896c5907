package com.fentafen.presentation.home

/**
 * Maps a list index to the content type of the track there; an index outside the list throws.
 */
internal class SeeAllContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val tracks: List<Any>,
) : (Int) -> Any? {
    /**
     * The content type depends only on the track, not on its position in the list.
     */
    override fun invoke(index: Int): Any? = contentType(tracks[index])
}
