package com.fentafen.presentation.home

/**
 * Returns null for every item, so no explicit key is supplied.
 * Returning null means no explicit key, so Compose falls back to position-based keys.
 */
object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
