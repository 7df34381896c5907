/*
 * Defines the fixed set of see-all sections as a sealed class, so a when over a category can be
 * exhaustive. Each object carries an id, display text, an emoji and a two-color gradient, and sets
 * at most one of the three mode flags.
 */
package com.fentafen.presentation.home

import androidx.compose.ui.graphics.Color

/**
 * All three flags default to false, so a category that sets none, like QuickPicks and ForYou, has
 * every flag false.
 */
sealed class SeeAllCategory(
    val id: String,
    val title: String,
    val subtitle: String,
    val emoji: String,
    val gradient: List<Color>,
    val isRanked: Boolean = false,
    val isLiveConcert: Boolean = false,
    val isPlaylists: Boolean = false
) {
    /**
     * NewReleases and Trending are the only categories with isRanked set.
     */
    object NewReleases : SeeAllCategory(
        "new_releases",
        "Recent Release Search",
        "What people searched for this month. Release dates are not verified.",
        "✨",
        listOf(Color(0xFF1E1035), Color(0xFF0F081C)),
        isRanked = true
    )

    object Trending : SeeAllCategory(
        "trending",
        "Trending & Viral Hits",
        "Chart songs that actually resolve",
        "🔥",
        listOf(Color(0xFF2A1414), Color(0xFF140A0A)),
        isRanked = true
    )

    object QuickPicks : SeeAllCategory(
        "quick_picks",
        "Quick Picks",
        "Fresh tracks curated for your vibe",
        "⚡",
        listOf(Color(0xFF0F2033), Color(0xFF0A1420))
    )

    object ForYou : SeeAllCategory(
        "for_you",
        "Suggested For You",
        "Picked from what you play and where you are",
        "🎧",
        listOf(Color(0xFF161A35), Color(0xFF0B0D1A))
    )

    /**
     * LiveConcerts and Playlists each set their own flag and never isRanked.
     */
    object LiveConcerts : SeeAllCategory(
        "live_concerts",
        "Concerts & Live Recordings",
        "Live versions. Whether each one is really live, we cannot confirm.",
        "🏟️",
        listOf(Color(0xFF221608), Color(0xFF120B04)),
        isLiveConcert = true
    )

    object Playlists : SeeAllCategory(
        "playlists",
        "Featured Playlists",
        "Curated collections streamed as pure audio",
        "💿",
        listOf(Color(0xFF12211C), Color(0xFF0A1410)),
        isPlaylists = true
    )
}
