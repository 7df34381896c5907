package com.fentafen.presentation.home

/**
 * Returning null gives every item the same content type.
 */
object NoItemContentType : (Any?) -> Any? {
    /**
     * The item is never read, so a null item is handled like any other.
     */
    override fun invoke(item: Any?): Any? = null
}
