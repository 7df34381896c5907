package com.fentafen.presentation.more

// Default content type for list items: none.
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item, null included, and always returns null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
