package com.fentafen.theme

import androidx.compose.ui.graphics.Color

/**
 * A selectable colour set for the app. The skin-backed values in Color.kt read the one that
 * ThemeManager holds; the enum name is what ThemePrefs saves.
 */
enum class Skin(
    val displayName: String,
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val card: Color,
    val accent: Color,
) {
    /**
     * Colours in parameter order: background, surface, surfaceVariant, card, accent. Entry names
     * are what gets saved, so renaming one leaves old saved values unmatched.
     */
    HUNTER("Hunter", Color(0xFF0A0A0B), Color(0xFF141416), Color(0xFF1F1F23), Color(0xFF18181B), Color(0xFF38BDF8)),
    GOLD("Gold", Color(0xFF0C0A08), Color(0xFF16130F), Color(0xFF221D17), Color(0xFF1A1612), Color(0xFFE5B869)),
    ROSE("Rose", Color(0xFF0C090A), Color(0xFF171113), Color(0xFF231A1D), Color(0xFF1B1417), Color(0xFFFF3366)),
    EMERALD("Emerald", Color(0xFF080B0A), Color(0xFF111614), Color(0xFF1A211E), Color(0xFF141A17), Color(0xFF34D399));

    /** Soft accent behind the selected bottom-navigation icon. */
    val navIndicator: Color get() = accent.copy(alpha = 0.16f)
}
