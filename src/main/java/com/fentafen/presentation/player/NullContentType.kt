/*
 * Content-type function that gives every item the same null type.
 */
package com.fentafen.presentation.player

internal object NullContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Nothing? = null
}
