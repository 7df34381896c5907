package com.fentafen.presentation.home

/**
 * Returning null makes the lazy list fall back to its default index-based key.
 */
object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
