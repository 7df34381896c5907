package com.fentafen.presentation.home

import com.fentafen.data.analytics.VibeInfo
import com.fentafen.domain.model.Track

/**
 * Immutable screen state; change it with copy() so every unchanged field carries over. A new
 * instance starts with isLoading true, so the first render shows loading before any content
 * arrives. Building a default instance calls first() on SUPPORTED_COUNTRIES and HOME_THEMES, which
 * throws NoSuchElementException if either list is empty. featuredPlaylists starts with at most two
 * REMOTE_PLAYLIST_REFERENCES entries, because take(2) returns fewer when fewer exist. speedDial is
 * stored apart from the three phase lists, so nothing here keeps it in step with them. Each copy()
 * that changes a phase list has to set speedDial as well.
 */
data class HomeState(
    // Spotlight
    val spotlightTrack: Track? = null,

    // Quick Picks
    val quickPicks: List<Track> = emptyList(),

    // For You
    val forYouRecommendations: List<Track> = emptyList(),

    // Trending
    val trending: List<Track> = emptyList(),

    // Country
    val selectedCountry: CountryInfo = SUPPORTED_COUNTRIES.first(),
    val showCountryPicker: Boolean = false,

    // Loading / error
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null,

    // Home theme
    val currentHomeTheme: HomeTheme = HOME_THEMES.first(),

    // Recently Played
    val recentlyPlayed: List<Track> = emptyList(),

    // Speed-Dial — Phase 1 tracks
    val speedDialPhase1: List<Track> = emptyList(),
    // Speed-Dial — Phase 2 tracks
    val speedDialPhase2: List<Track> = emptyList(),
    // Speed-Dial — Phase 3 tracks
    val speedDialPhase3: List<Track> = emptyList(),
    // Display title for the Phase-3 set
    val speedDialPhase3Title: String = "Related to Your Taste",
    // Combined speed-dial for display
    val speedDial: List<Track> = emptyList(),
    // True when the speed-dial mix is personalised
    val speedDialIsPersonalised: Boolean = false,

    // "Suggested For You" section
    val suggestedForYou: List<Track> = emptyList(),
    val suggestedForYouTitle: String = "Suggested For You",
    val suggestedForYouSubtitle: String? = null,
    // True when the section is personalised
    val isSuggestedPersonalized: Boolean = false,

    // Frequently Played
    val mostPlayed: List<Track> = emptyList(),

    // Daily Mixes
    val currentVibe: VibeInfo? = null,
    val topArtists: List<String> = emptyList(),
    val dailyMixes: List<List<Track>> = emptyList(),

    // Weekly Recommendation Radar
    val weeklyRadar: List<Track> = emptyList(),

    // Country songs
    val countrySongs: List<Track> = emptyList(),
    val isCountrySongsLoading: Boolean = false,

    // Recent tracks
    val recentTracks: List<Track> = emptyList(),

    // Mood Filter
    val selectedMoodFilter: String? = null,   // null = no filter
    val moodTracks:         List<Track> = emptyList(),
    val isMoodLoading:      Boolean = false,

    // ── Mood shelf sections ───────────────
    val moodShelves:          List<HomeMoodShelf> = emptyList(),
    val isMoodShelvesLoading: Boolean = false,
    val newReleasesRanked: List<Track> = emptyList(),
    val livePerformances: List<Track> = emptyList(),
    val featuredPlaylists: List<HomePlaylistItem> = REMOTE_PLAYLIST_REFERENCES.take(2),
    val playCounts: Map<String, String> = emptyMap(),
)
