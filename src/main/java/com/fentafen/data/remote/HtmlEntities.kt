package com.fentafen.data.remote

/**
 * Catalog APIs send names HTML-escaped ("Rock &amp; Roll", "Don&#039;t"); this turns the named
 * and numeric character references back into text. Unknown references are left as they are.
 */
object HtmlEntities {
    /**
     * Matches decimal or hex numeric references, or names made only of letters; the closing ';' is
     * required.
     */
    private val REFERENCE = Regex("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);")
    private val NAMED = mapOf(
        "amp" to "&", "quot" to "\"", "apos" to "'", "lt" to "<", "gt" to ">", "nbsp" to "\u00A0",
    )

    fun decode(text: String): String {
        // Text without '&' has nothing to decode.
        if ('&' !in text) return text
        return REFERENCE.replace(text) { match ->
            val ref = match.groupValues[1]
            val codePoint = when {
                ref.startsWith("#x") || ref.startsWith("#X") -> ref.substring(2).toIntOrNull(16)
                // "&#039;" gives 39, an apostrophe.
                ref.startsWith("#") -> ref.substring(1).toIntOrNull()
                else -> null
            }
            when {
                // Numbers past U+10FFFF, or too large for an Int, keep their original text.
                codePoint != null && Character.isValidCodePoint(codePoint) -> String(Character.toChars(codePoint))
                codePoint == null -> NAMED[ref] ?: match.value
                else -> match.value
            }
        }
    }
}
