/*
 * Names a preset and holds its list of integer band levels.
 */
package com.fentafen.core.audio

data class EqPreset(
    val name: String,
    val bandLevels: List<Int>
)
