/*
 * Plain immutable value holding a history-sufficiency flag, top artist names, favorite tracks and
 * recommendation query strings.
 */
package com.fentafen.data.analytics

import com.fentafen.domain.model.Track

data class PersonalizedTasteProfile(
    val hasSufficientHistory: Boolean,
    val topArtists: List<String>,
    val favoriteTracks: List<Track>,
    val recommendationQueries: List<String>
)
