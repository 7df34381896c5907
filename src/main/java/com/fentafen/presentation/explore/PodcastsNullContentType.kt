package com.fentafen.presentation.explore

/**
 * Content type function that returns null for every item, so all items share one type.
 */
internal object PodcastsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
