package com.fentafen.presentation.home

/**
 * Returns null for every item, so no explicit key is supplied.
 */
object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
