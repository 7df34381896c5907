package com.fentafen.theme

import androidx.compose.ui.graphics.Color

/** Single particle */
private data class CosmicParticle(
    var x: Float,
    var y: Float,
    val radius: Float,
    val speedX: Float,
    val speedY: Float,
    val alpha: Float,
    val pulseSpeed: Float,
    val phase: Float,
    val color: Color
)
