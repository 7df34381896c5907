/*
 * Holds one mood shelf's display text, mood filter and list of query strings.
 */
package com.fentafen.presentation.home

internal data class MoodShelfSpec(
    val key: String,
    val title: String,
    val subtitle: String,
    val filterMood: String,
    val queries: List<String>
)
