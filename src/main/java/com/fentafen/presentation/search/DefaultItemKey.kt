package com.fentafen.presentation.search

/**
 * A null key makes lazy lists key items by position instead.
 */
object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
