/*
 * Immutable holder pairing a country with its default and secondary search queries.
 */
package com.fentafen.presentation.home

data class CountryInfo(
    val id: String,
    val name: String,
    val flag: String,
    val defaultSearchQuery: String,
    val secondaryQueries: List<String>,
)
