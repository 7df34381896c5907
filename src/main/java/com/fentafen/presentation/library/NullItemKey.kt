package com.fentafen.presentation.library

internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no explicit key is supplied.
     */
    override fun invoke(value: Any?): Nothing? = null
}
