/*
 * Direction a vertical lyrics swipe must take to fire its callback.
 */
package com.fentafen.presentation.player

internal enum class LyricsSwipeDirection { UP, DOWN }
