package com.fentafen.presentation.home

// Default content type: every item maps to null.
internal object QuickPicksNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(value: Any?): Nothing? = null
}
