package com.fentafen.presentation.home

/**
 * Returns null for every item, so no content type is supplied.
 * Returning null means no content type, so every item shares one reuse pool.
 */
object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
