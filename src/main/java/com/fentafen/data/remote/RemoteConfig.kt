package com.fentafen.data.remote

import androidx.compose.ui.graphics.Color

/**
 * Remote app configuration: player and cache values, feature flags, kill switches, theming and
 * lyrics texts. Every field has a default.
 */
data class RemoteConfig(
    // ── Performance / I/O ──
    val startBufferMs: Int = 150,
    val rebufferMs: Int = 900,
    val probeFreshMinutes: Int = 20,
    val fastDirectBudgetMs: Int = 5500,
    val fastGeneralBudgetMs: Int = 4000,
    // ── Resume ──
    val resumeLastSong: Boolean = true,
    val resumeAutoPlay: Boolean = false,
    val resumeMaxAgeHours: Int = 24,
    // ── Preload ──
    val preloadWindowSize: Int = 5,
    // Prefer the playing source's own lyrics before any other provider.
    val sameSourceLyricsFirst: Boolean = true,
    val musixmatchIdentityGate: Boolean = true,
    val lyricsTranslation: Boolean = false,
    val highResAudio: Boolean = true,
    val tasteRadio: Boolean = true,
    val otaEqualizer: Boolean = false,
    // ── Kill switches (true = visible/available) ──
    val showEqualizerSettings: Boolean = false,
    val showMusicRegionSetting: Boolean = false,
    val showDownloadQuality: Boolean = true,
    val showNormalizeVolume: Boolean = true,
    val showSmartDataSaver: Boolean = true,
    val showSponsorBlock: Boolean = true,
    val showTrending: Boolean = true,
    val showForYou: Boolean = true,
    val showMoods: Boolean = true,
    // ── Theming ──
    // Empty string = unset. Hex like "#E11FEB".
    val accentColor: String = "",
    val seekBarColor: String = "#FFFFFF",
    // ── Lyrics editor + cards ──
    val lyricsEmptyText: String = "Lyrics aren't available for this song yet.",
    val lyricsLoadingText: String = "Finding the words\u2026",
    // Address that lyric fix reports go to.
    val lyricFixEmail: String = "lyrics-team@mail.example",
    // Mode for in-app update notices.
    val updateMode: String = "config"
) {
    // Colors as ready [androidx.compose.ui.graphics.Color] values, or null if the remote string
    // is empty/invalid. Memoised so each hex string is parsed only once.
    private val parsedAccent: Color? by lazy { parseHexColorOrNull(accentColor) }
    /**
     * Lazy values live in the class body, not the constructor, so copy() and equals() ignore them
     * and each copy parses its own strings.
     */
    private val parsedSeekBar: Color? by lazy { parseHexColorOrNull(seekBarColor) }
    /**
     * An empty accentColor yields null here, meaning no remote accent is set.
     */
    val accentColorOrNull: Color? get() = parsedAccent
    val seekBarColorOrNull: Color? get() = parsedSeekBar
}

// Accepts only "#RRGGBB" (after trimming); anything else or an unparsable value yields null.
private fun parseHexColorOrNull(raw: String): Color? {
    val s = raw.trim()
    // The length check rejects "#AARRGGBB" and named colors, which parseColor would otherwise
    // accept, so only six-digit RGB reaches it and the result is always opaque.
    if (s.length != 7 || !s.startsWith("#")) return null
    // parseColor throws on malformed hex digits such as "#GGGGGG"; runCatching turns that into
    // null so a bad remote value never crashes config reading.
    return runCatching { Color(android.graphics.Color.parseColor(s)) }.getOrNull()
}
