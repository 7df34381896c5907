package com.fentafen.core.network

/** The main screens whose own loads take the network first when they come into view. */
enum class ScreenFocus {
    HOME,
    SEARCH,
    LIBRARY,
}
