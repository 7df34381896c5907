/*
 * Draws a full-width, 28dp-tall row of rounded, gradient-filled bars driven by one endlessly
 * repeating phase value. Each bar's height comes from two sine waves sampled at that bar's place
 * in the row, so a ripple travels across it. When not playing, the phase cycle slows from 1400 to
 * 4000 ms and every bar is held at a fixed low height.
 */
package com.fentafen.theme

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.sin

// ═══════════════════════════════════════════════════════════════
//  CyberPixel Wave
// ═══════════════════════════════════════════════════════════════

@Composable
fun CyberPixelWaveVisualizer(
    modifier: Modifier = Modifier,
    barCount: Int = 24,
    isPlaying: Boolean = true,
    accentColor: Color = Color(0xFF38BDF8)
) {
    val transition = rememberInfiniteTransition(label = "cyber_wave")
    // The phase climbs linearly from 0 to 6.28 and then jumps back to 0 to start the next cycle.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 6.28f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = if (isPlaying) 1400 else 4000,
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "phase"
    )

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(28.dp)
    ) {
        val width = size.width
        val height = size.height

        // أشرطة رفيعة أنيقة
        val barWidth = (width / (barCount.toFloat() * 1.6f)).coerceIn(2.5f, 7f)
        val totalBarsWidth = barWidth * barCount.toFloat()
        val remainingSpace = width - totalBarsWidth
        // Leftover width is split over barCount - 1 gaps so the last bar ends at the right edge;
        // coerceAtLeast(1) avoids dividing by zero when there is one bar. Example: width 300 with
        // 24 bars gives 300 / 38.4 = 7.8, clamped to 7, then 168 used, 132 left and a gap of about
        // 5.74.
        val gap = remainingSpace / (barCount - 1).coerceAtLeast(1)

        // تدرج لوني عمودي للأشرطة
        val brush = Brush.verticalGradient(
            colors = listOf(
                accentColor,
                accentColor.copy(alpha = 0.35f)
            )
        )

        for (i in 0 until barCount) {
            val norm = i.toFloat() / barCount.toFloat()
            val sine1 = sin((phase + norm * 4.5f).toDouble()).toFloat()
            val sine2 = sin((phase * 1.5f + norm * 2.2f).toDouble()).toFloat()
            // Maps the mean of the two sines (from -1 to 1) into 0 to 1; for sine1 = 1 and sine2 =
            // 0, the value is (0.5 + 1) / 2 = 0.75.
            val envelope = ((sine1 + sine2) / 2f + 1f) / 2f

            // حضور دائم (كحد أدنى 20% من الارتفاع) لمظهر ديناميكي دائماً
            val barHeight = if (isPlaying) {
                ((envelope * 0.8f + 0.2f) * height).coerceIn(4f, height)
            } else {
                // Paused bars all share this flat height, so the running phase has no visible
                // effect.
                height * 0.15f
            }

            val xPos = i.toFloat() * (barWidth + gap)
            // Bars are anchored to the bottom and grow upward.
            val yPos = height - barHeight

            // A corner radius of half the bar width gives fully rounded ends.
            drawRoundRect(
                brush = brush,
                topLeft = Offset(xPos, yPos),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(barWidth / 2f)
            )
        }
    }
}
