package com.fentafen.presentation.search

/**
 * Null key keeps the lazy list's default position-based keys.
 */
object ListDefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
