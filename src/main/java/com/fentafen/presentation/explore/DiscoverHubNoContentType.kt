package com.fentafen.presentation.explore

// Default content type for list items: always null.
internal object DiscoverHubNoContentType : (Any?) -> Any? {
    /**
     * Returning null gives every item the same content type, so any slot can be reused for any
     * item.
     */
    override fun invoke(item: Any?): Any? = null
}
