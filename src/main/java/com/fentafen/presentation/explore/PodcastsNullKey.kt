package com.fentafen.presentation.explore

/**
 * Key function that returns null for every item, meaning no stable key is supplied.
 */
internal object PodcastsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
