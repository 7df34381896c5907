/*
 * Returns null for every query string, so all trailing rows share a single content type.
 */
package com.fentafen.presentation.home

internal object TrailingNullContentType : Function1<String, Nothing?> {
    override fun invoke(query: String): Nothing? {
        return null
    }
}
