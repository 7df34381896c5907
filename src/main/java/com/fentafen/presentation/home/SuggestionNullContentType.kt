package com.fentafen.presentation.home

/**
 * Gives every suggestion the same null content type, so all rows share one reuse pool.
 */
internal object SuggestionNullContentType : Function1<String, Void?> {
    override fun invoke(it: String): Void? {
        return null
    }
}
