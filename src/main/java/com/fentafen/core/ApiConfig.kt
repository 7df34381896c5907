package com.fentafen.core

/**
 * Base URLs of the app's own API, in the order to try them. The base that last answered is
 * remembered for the rest of the process and tried first.
 */
object ApiConfig {
    private val BASE_URLS = listOf("https://api.service.example")

    @Volatile
    private var lastWorking: String? = null

    /** Bases without a trailing slash, so callers append "/api/...". */
    fun candidates(): List<String> = (listOfNotNull(lastWorking) + BASE_URLS).distinct()

    fun remember(base: String) {
        lastWorking = base.trimEnd('/').takeIf { it.isNotEmpty() }
    }
}
