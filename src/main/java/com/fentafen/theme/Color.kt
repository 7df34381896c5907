package com.fentafen.theme

import androidx.compose.ui.graphics.Color
import com.fentafen.data.local.ThemeManager
import com.fentafen.data.remote.RemoteConfigStore

// ── ثيم الصياد - Hunter Sound Theme ──
// الألوان الأساسية (تبقى ثابتة دائماً - الهوية البصرية)
val CyroHighlightBlue = Color(0xFF3B82F6)      // أزرق مميز

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

// ── الألوان المتغيرة (تتغير حسب الثيم النشط) ──
// الخلفيات - تتغير مع الثيم عبر ThemeManager
val HunterBackground: Color get() = ThemeManager.currentSkin.background          // خلفية أساسية
/**
 * These use getters, not stored values, so every read picks up the skin ThemeManager currently
 * holds and a skin switch shows on the next recomposition.
 */
val HunterSurface: Color get() = ThemeManager.currentSkin.surface                 // سطح (بطاقات)
val HunterSurfaceVariant: Color get() = ThemeManager.currentSkin.surfaceVariant    // سطح ثانوي
val HunterCard: Color get() = ThemeManager.currentSkin.card                        // بطاقة

// ألوان Cyro إضافية (زجاج + ذهبي)
val CyroCyan: Color get() = HunterAccent              // لون التمييز الحالي
/**
 * Even as getters these always return the same fixed color. Only the skin-backed and accent-backed
 * values change.
 */
val CyroBlue: Color get() = Color(0xFFE4E4E7)
val CyroPurple: Color get() = Color(0xFFA7B8C6)
val CyroPink: Color get() = Color(0xFFFF3366)         // وردي
val CyroGold: Color get() = Color(0xFFE5B869)         // ذهبي فاخر
val CyroEmerald: Color get() = Color(0xFFBFC7D5)
val CyroDarkGlass: Color get() = Color(0xFF0E0E12)    // داكن
val CyroBorderGlass: Color get() = Color(0x1FFFFFFF)  // حدود زجاج خفيف
val HunterBorder: Color get() = CyroBorderGlass

// ألوان التمييز والتفاعل - support remote config override
val HunterAccent: Color get() =
    RemoteConfigStore.config.accentColorOrNull ?: ThemeManager.currentSkin.accent

val HunterAccentDim: Color get() = Color(0xFFA7B8C6)
val HunterBrand: Color get() = HunterAccent
val HunterBrandDim: Color get() = Color(0xFF71717A)
val HunterTextPrimary: Color get() = Color(0xFFFFFFFF)
val HunterTextSecondary: Color get() = Color(0xFFA7B8C6)
val HunterTextHint: Color get() = Color(0xFF889BA9)

// ألوان التنقل السفلي
val HunterNavSelected: Color get() = HunterAccent
val HunterNavUnselected: Color get() = Color(0xFF889BA9)
val HunterNavIndicator: Color get() = ThemeManager.currentSkin.navIndicator          // مؤشر الأيقونة المحددة

// حالات خاصة
val HunterError = Color(0xFFEF4444)
val HunterLiked = Color(0xFFFF3366)

// أزرار التحكم
val HunterToggleOn = Color(0xFF23C55E)
val HunterToggleOnDeep = Color(0xFF16A34A)
/**
 * Follows the skin's surface, so the player bar always matches the cards.
 */
val HunterPlayerBar: Color get() = HunterSurface
val HunterSeekActive: Color get() = HunterAccent
val HunterSeekInactive: Color get() = Color(0xFF27272A)
