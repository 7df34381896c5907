package com.fentafen.presentation.home

import androidx.compose.ui.graphics.Color

/** The countries Home can be tuned to; the first is the default. */
val SUPPORTED_COUNTRIES: List<CountryInfo> = listOf(
    CountryInfo(
        "in", "India", "🇮🇳", "hindi songs",
        listOf("punjabi songs", "bollywood hindi hits", "tamil songs", "hindi romantic songs"),
    ),
    CountryInfo(
        "global", "Global", "🌍", "english pop songs",
        listOf("hindi songs", "english indie songs", "punjabi songs", "tamil songs"),
    ),
    CountryInfo(
        "us", "United States", "🇺🇸", "english songs",
        listOf("english pop songs", "english rock songs", "english indie songs"),
    ),
    CountryInfo(
        "gb", "United Kingdom", "🇬🇧", "english indie songs",
        listOf("english rock songs", "english pop songs", "punjabi songs"),
    ),
    CountryInfo(
        "ca", "Canada", "🇨🇦", "punjabi songs",
        listOf("english pop songs", "punjabi bhangra songs", "hindi songs"),
    ),
)

/** Looks for the Home header; the first is the default. */
val HOME_THEMES: List<HomeTheme> = listOf(
    HomeTheme("midnight", "Midnight", "Late night", Color(0xFF38BDF8), Color(0xFF6366F1), "🌙"),
    HomeTheme("sunset", "Sunset", "Golden hour", Color(0xFFF97316), Color(0xFFDB2777), "🌇"),
    HomeTheme("neon", "Neon", "Party mode", Color(0xFFA855F7), Color(0xFF22D3EE), "⚡"),
    HomeTheme("forest", "Forest", "Calm focus", Color(0xFF22C55E), Color(0xFF0EA5E9), "🌿"),
)

/** Id prefix of a featured playlist that is looked up by its title and subtitle. */
internal const val PLAYLIST_REFERENCE_PREFIX = "ref:"

/**
 * Featured playlists shown before the catalog answers, and kept when it doesn't; their tracks are
 * found by searching their title and subtitle.
 */
val REMOTE_PLAYLIST_REFERENCES: List<HomePlaylistItem> = listOf(
    HomePlaylistItem("${PLAYLIST_REFERENCE_PREFIX}monsoon", "Monsoon Mood", "Hindi rain songs", null, 0),
    HomePlaylistItem("${PLAYLIST_REFERENCE_PREFIX}indie", "Indie Drive", "English indie and rock", null, 0),
    HomePlaylistItem("${PLAYLIST_REFERENCE_PREFIX}bhangra", "Bhangra Nights", "Punjabi party songs", null, 0),
    HomePlaylistItem("${PLAYLIST_REFERENCE_PREFIX}south", "South Melodies", "Tamil songs", null, 0),
)

/**
 * The mood shelves under the feed; each load searches one of a shelf's queries in turn. Their
 * filter moods are the mood chips.
 */
internal val MOOD_SHELF_SPECS: List<MoodShelfSpec> = listOf(
    MoodShelfSpec("monsoon", "Monsoon Mood", "Songs for rainy evenings", "Monsoon",
        listOf("monsoon hindi songs", "hindi rain songs", "tamil rain songs")),
    MoodShelfSpec("party", "Party Starters", "Turn the room up", "Bhangra",
        listOf("punjabi bhangra party songs", "english dance pop songs", "hindi party songs")),
    MoodShelfSpec("romance", "Love Songs", "For the one on your mind", "Romance",
        listOf("hindi romantic songs", "english love songs", "punjabi love songs")),
    MoodShelfSpec("chill", "Chill Vibes", "Slow down and unwind", "Chill",
        listOf("chill hindi acoustic songs", "calm english indie songs", "tamil melody songs")),
)
