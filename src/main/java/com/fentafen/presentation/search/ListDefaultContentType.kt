package com.fentafen.presentation.search

/**
 * A null content type puts every item in one reuse pool.
 */
object ListDefaultContentType : (Any?) -> Any? {
    /**
     * Same rule for tracks and suggestions: the item is never inspected.
     */
    override fun invoke(item: Any?): Any? = null
}
