/*
 * Gives the two directions a horizontal swipe on the player can take.
 */
package com.fentafen.presentation.player

enum class PlayerSwipeDirection { LEFT, RIGHT }
