/*
 * Draws a media seek bar as a row of rounded bars whose heights come from a seeded generator,
 * between elapsed and total time labels. Progress is currentMs divided by durationMs unless a
 * horizontal drag is in progress, in which case the finger position overrides it until release. A
 * tap seeks at once, and a drag seeks only when it ends; both go through seekAt, which turns a
 * 0..1 fraction into milliseconds and does nothing when the duration is not positive. The drawn
 * playhead follows an animated copy of the progress.
 */
package com.fentafen.presentation.player

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.theme.CryoText
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextSecondary
import java.util.Random
import kotlin.ranges.coerceIn

@Composable
fun WaveformSeekBar(
    currentMs: Long,
    durationMs: Long,
    isBuffering: Boolean,
    activeColor: Color,
    seed: String,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    // Bar heights are pseudo-random but stable for a given seed.
    val bars = remember(seed) {
        // String.hashCode seeds java.util.Random, so equal seed strings give the same bar sequence
        // every time.
        val rnd = Random(seed.hashCode().toLong())
        // Heights are fractions in [0.22, 1.0), so no bar is flat; for example, nextFloat 0.5
        // gives 0.61.
        FloatArray(52) { 0.22f + rnd.nextFloat() * 0.78f }
    }
    // Null means no drag; a non-null value replaces the playback position until the drag ends or
    // is cancelled.
    var dragProgress by remember { mutableStateOf<Float?>(null) }
    // A non-positive duration yields 0 and avoids a division by zero; for example, 30000 of 120000
    // ms gives 0.25.
    val progress = dragProgress
        ?: if (durationMs > 0L) (currentMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
        else 0f
    val animated by animateFloatAsState(progress, animationSpec = tween(180), label = "waveProgress")

    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(waveTime(currentMs), color = HunterTextSecondary, fontFamily = CryoText, fontSize = 11.sp,
            modifier = Modifier.width(38.dp))
        Spacer(Modifier.width(8.dp))
        Canvas(
            modifier = Modifier
                .weight(1f)
                .height(46.dp)
                .pointerInput(durationMs) {
                    // The key is durationMs, so the gesture block restarts with the new duration
                    // instead of keeping the old one captured in its lambda.
                    detectTapGestures { offset ->
                        seekAt(durationMs, onSeek, (offset.x / size.width).coerceIn(0f, 1f))
                    }
                }
                .pointerInput(durationMs) {
                    // Dragging only updates local state, and onSeek runs once at drag end; a
                    // cancelled drag is dropped without seeking.
                    detectHorizontalDragGestures(
                        onHorizontalDrag = { change, _ ->
                            change.consume()
                            dragProgress = (change.position.x / size.width).coerceIn(0f, 1f)
                        },
                        onDragEnd = {
                            dragProgress?.let { p -> seekAt(durationMs, onSeek, p) }
                            dragProgress = null
                        },
                        onDragCancel = { dragProgress = null }
                    )
                },
            onDraw = {
                val gap = size.width / bars.size
                val barWidth = gap * 0.58f
                val activeX = animated * size.width

                bars.forEachIndexed { index, height01 ->
                    val h = height01 * size.height * 0.86f
                    // Each bar is centred in its slot. At width 520 px, gap is 10 and barWidth is
                    // 5.8, so bar 0 starts at 2.1.
                    val left = index * gap + (gap - barWidth) / 2f
                    val top = (size.height - h) / 2f
                    // A bar lights once its centre is at or left of the playhead; with gap 10 and
                    // activeX 25, the centres at 5, 15 and 25 are all active.
                    val isActive = (index + 0.5f) * gap <= activeX
                    val radius = CornerRadius(barWidth / 2f, barWidth / 2f)
                    if (isActive) {
                        drawRoundRect(
                            brush = Brush.verticalGradient(
                                listOf(activeColor.copy(alpha = 0.95f), activeColor.copy(alpha = 0.45f)),
                                startY = top,
                                endY = top + h
                            ),
                            topLeft = Offset(left, top),
                            size = Size(barWidth, h),
                            cornerRadius = radius
                        )
                    } else {
                        drawRoundRect(
                            color = Color.White.copy(alpha = 0.16f),
                            topLeft = Offset(left, top),
                            size = Size(barWidth, h),
                            cornerRadius = radius
                        )
                    }
                }

                if (durationMs > 0L) {
                    // The glow, white dot and ring are drawn only when the duration is known, all
                    // centred vertically at the playhead.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(activeColor.copy(alpha = 0.85f), Color.Transparent),
                            center = Offset(activeX, size.height / 2f),
                            radius = 22f
                        ),
                        radius = 22f,
                        center = Offset(activeX, size.height / 2f)
                    )
                    drawCircle(Color.White, radius = 4.5f, center = Offset(activeX, size.height / 2f))
                    drawCircle(activeColor, radius = 8f, center = Offset(activeX, size.height / 2f), style = Stroke(width = 2f))
                }
                if (isBuffering) {
                    // While buffering, a translucent dot is drawn over the playhead's white
                    // centre, or alone at activeX when there is no playhead.
                    drawCircle(Color.White.copy(alpha = 0.6f), radius = 3f, center = Offset(activeX, size.height / 2f))
                }
            }
        )
        Spacer(Modifier.width(8.dp))
        Text(waveTime(durationMs), color = HunterTextHint, fontFamily = CryoText, fontSize = 11.sp,
            modifier = Modifier.width(38.dp))
    }
}

private fun seekAt(durationMs: Long, onSeek: (Long) -> Unit, progress: Float) {
    if (durationMs <= 0L) return
    // The product is clamped to the duration; for example, 0.5 of 120000 seeks to 60000 ms.
    onSeek((progress * durationMs).toLong().coerceIn(0L, durationMs))
}

private fun waveTime(ms: Long): String {
    // Zero and negative values both show as 0:00.
    if (ms <= 0L) return "0:00"
    val total = ms / 1000
    // Minutes are not folded into hours, so 3725000 ms shows as 62:05.
    return "%d:%02d".format(total / 60, total % 60)
}
