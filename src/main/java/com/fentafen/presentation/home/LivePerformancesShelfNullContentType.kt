package com.fentafen.presentation.home

/**
 * Gives every item a null content type, so all items share one type.
 */
internal object LivePerformancesShelfNullContentType : (Any) -> Nothing? {
    /**
     * The track is never read, so every call gives the same result.
     */
    override fun invoke(track: Any): Nothing? = null
}
