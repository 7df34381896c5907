package com.fentafen.presentation.home

/**
 * Returning null means no explicit key, so Compose falls back to position-based keys.
 */
object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
