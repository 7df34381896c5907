/*
 * Function object that returns null for any argument it is given.
 */
package com.fentafen.presentation.library

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
