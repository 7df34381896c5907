package com.fentafen.presentation.player

/**
 * Which sheet is open over the player; NONE means no sheet is shown.
 */
private enum class PlayerSheet { NONE, OPTIONS, QUEUE, SOUND, SLEEP, EQUALIZER, PARTY }
