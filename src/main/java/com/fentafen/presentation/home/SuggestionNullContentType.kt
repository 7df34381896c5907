/*
 * Content-type function that returns null for every suggestion, so all rows share one type.
 */
package com.fentafen.presentation.home

internal object SuggestionNullContentType : Function1<String, Nothing?> {
    override fun invoke(suggestion: String): Nothing? {
        return null
    }
}
