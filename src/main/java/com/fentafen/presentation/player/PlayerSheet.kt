/*
 * Lists which player sheet is open, or NONE when none is shown.
 */
package com.fentafen.presentation.player

internal enum class PlayerSheet { NONE, OPTIONS, QUEUE, SOUND, SLEEP, EQUALIZER, PARTY }
