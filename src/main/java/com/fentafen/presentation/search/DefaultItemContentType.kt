package com.fentafen.presentation.search

/**
 * A null content type puts every item in one reuse pool.
 */
object DefaultItemContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so every category chip shares one pool.
     */
    override fun invoke(item: Any?): Any? = null
}
