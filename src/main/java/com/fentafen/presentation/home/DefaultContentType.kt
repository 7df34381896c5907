/*
 * Returns null for every item, whatever its value or type.
 */
package com.fentafen.presentation.home

object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
