/*
 * A shared content-type function that ignores its item and always returns null.
 */
package com.fentafen.presentation.home

internal object TrendingNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
