/*
 * Enumerates the four sort options the library list can use.
 */
package com.fentafen.presentation.library

enum class LibrarySortOrder {
    RECENT,
    TITLE,
    ARTIST,
    DURATION,
}
