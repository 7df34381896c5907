package com.fentafen.presentation.home

/**
 * Gives every item a null key, so the list falls back to keys based on position.
 */
internal object LivePerformancesShelfNullKey : (Any) -> Nothing? {
    override fun invoke(track: Any): Nothing? = null
}
