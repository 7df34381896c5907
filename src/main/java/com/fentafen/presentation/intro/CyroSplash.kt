/*
 * Plays a timed intro on one Canvas, then fades it out and reports completion. One linear clock
 * runs from 0 to TIMELINE_MS, and each element takes its progress from an eased time window of
 * that clock, so every frame is drawn purely from the clock value. The cluster (ring, play
 * triangle, bars) is drawn in a 540x960 design space that is scaled to fit and centered
 * horizontally, while the wordmark is placed in screen pixels with the scale applied by hand.
 * After the clock ends, the overlay holds, fades its whole layer and then calls onFinished.
 */
package com.fentafen.presentation.intro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import com.fentafen.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

// --- Intro timing (ms) ---
private const val TIMELINE_MS = 3000f
/**
 * Pause at full opacity after the clock ends, so onFinished fires about 3000 + 1000 + 300 = 4300
 * ms after launch.
 */
private const val HOLD_MS = 1000
private const val FADE_MS = 300

private val wordFont: FontFamily =
    FontFamily(Font(R.font.outfit_semibold, FontWeight.SemiBold))

/**
 * Full-screen animated splash overlay. [onFinished] is invoked once the intro
 * has played and faded out.
 */
@Composable
fun CyroSplashOverlay(
    modifier: Modifier = Modifier,
    onFinished: () -> Unit,
) {
    // The value named cyan is a near-white tint used for the ring, bars and wordmark; snow is used
    // only for the play triangle.
    val cove = Color(0xFF080F17)
    val cyan = Color(0xFFF3F4F7)
    val snow = Color.White

    // Holds timeline milliseconds, not 0..1, because every seg window below is given in
    // milliseconds.
    val clock = remember { Animatable(0f) }
    val screenAlpha = remember { Animatable(1f) }

    val measurer = rememberTextMeasurer()
    // Cached wordmark layout, paired with measuredMin, the scale it was measured at; the initial 0
    // forces a measure on the first visible frame whenever s is positive.
    var wordmark by remember { mutableStateOf<TextLayoutResult?>(null) }
    var measuredMin by remember { mutableFloatStateOf(0f) }

    // The steps run in sequence because each animateTo suspends until it finishes. If the overlay
    // leaves composition early, the coroutine is cancelled and onFinished is not called.
    LaunchedEffect(Unit) {
        clock.animateTo(TIMELINE_MS, tween(TIMELINE_MS.toInt(), easing = LinearEasing))
        screenAlpha.animateTo(0f, tween(FADE_MS, delayMillis = HOLD_MS, easing = LinearEasing))
        onFinished()
    }

    // The alpha layer wraps the background, so the dark fill fades out together with the drawing.
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer { alpha = screenAlpha.value }
            .background(cove)
    ) {
        // The clock is read inside the draw block, so each animation frame only redraws. It does
        // not recompose.
        val t = clock.value

        // Windows overlap: at t = 700 the ring is about 0.97 drawn (seg 0.805 eased) while the
        // play morph is about 0.53 (seg 0.222 eased).
        val eTrace = seg(t, 80, 770).easeInOutCubic()        // ring draw-on
        val ePlay = seg(t, 600, 450).easeOutCubic()          // play morph
        val eBarL = seg(t, 800, 400).easeOutQuart()          // left bar grow
        val eBarR = seg(t, 900, 400).easeOutQuart()          // right bar grow
        val eCluster = seg(t, 1550, 700).easeInOutCubic()    // cluster settle
        val eLockup = seg(t, 1700, 600).easeOutCubic()       // wordmark reveal
        // Each beat peaks 200 ms after its start and is back to 0 at start + 450, so eWave is
        // nonzero only from 1250 to 1700.
        val eWave = beat(t, 1250)                            // amplitude beat L
        val eWave2 = beat(t, 1310)                           // amplitude beat R, slightly later

        // Fit the 540x960 design inside whatever the screen is (centered horizontally).
        val s = min(size.width / 540f, size.height / 960f)
        // Example: on a 1440x2400 screen, s = min(2.667, 2.5) = 2.5 and offsetX = (1440 - 1350) /
        // 2 = 45. The top stays at 0, so there is no vertical centering.
        val offsetX = (size.width - 540f * s) / 2f
        withTransform({
            translate(
                left = offsetX,
                top = 0f
            )
            // Translate before scale means design point x lands at offsetX + x * s.
            scale(s, s, Offset.Zero)
        }) {
            // Cluster: big -> 82% settled; centers on the stage (x = 270).
            val sc = lerp(1.9f, 1.55f, eCluster)
            // The cluster starts at the design's vertical center (480) and rises 53 units while it
            // shrinks.
            val cy = lerp(480f, 427f, eCluster)

            withTransform({
                translate(270f, cy)
                scale(sc, sc, Offset.Zero)
                // This shift is in cluster units, so it is scaled by sc along with the drawing.
                translate(-6.75f, 0f) // optical center (play shifts for balance)
            }) {
                // -- Ring (drawn on over up to 248.6 deg) --
                val r = 42.25f
                // The 248.6 degree sweep ends at 304.3 degrees, leaving a 111.4 degree gap from
                // 304.3 to 415.7 whose middle is 360 degrees. The stroke is centered on radius r,
                // so it reaches out to 54 units.
                drawArc(
                    color = cyan,
                    startAngle = 55.7f,             // gap centered at 3 o'clock
                    sweepAngle = 248.6f * eTrace,
                    useCenter = false,
                    topLeft = Offset(-r, -r),
                    size = Size(r * 2f, r * 2f),
                    style = Stroke(width = 23.5f)
                )

                // -- Play triangle (fades in, grows 55% -> 100%) --
                val playScale = 0.55f + 0.45f * ePlay
                // Alpha hits 1 once ePlay reaches about 0.56, so the triangle is opaque before it
                // stops growing.
                val playAlpha = (ePlay * 1.8f).coerceIn(0f, 1f)
                if (playAlpha > 0.01f) {
                    val playPath = Path().apply {
                        // The vertex x values average to about 0, so the triangle grows around its
                        // centroid. The 9.67 shift below is applied after scaling and is not
                        // scaled.
                        moveTo(-12.17f * playScale, -22f * playScale)
                        lineTo(-12.17f * playScale, 22f * playScale)
                        lineTo(24.33f * playScale, 0f)
                        close()
                    }
                    withTransform({ translate(9.67f, 0f) }) {
                        drawPath(playPath, color = snow, alpha = playAlpha)
                    }
                }

                // -- Soundwave bars (grow from centerline, lightly amplitude-modulated) --
                bar(43.5f, eBarL * 40f * (eWave * 0.28f + 1f), cyan)
                // At its beat peak the left bar reaches 40 * 1.28 = 51.2 units tall and the right
                // bar 24 * 1.6 = 38.4.
                bar(59.5f, eBarR * 24f * (eWave2 * 0.6f + 1f), cyan)
            }
        }

        // -- Wordmark slides up and fades in below the settled cluster. --
        val wAlpha = (eLockup * 2.2f).coerceIn(0f, 1f)
        // Below this threshold the wordmark is neither measured nor drawn.
        if (wAlpha > 0.01f) {
            // Remeasure only when the scale changes.
            if (measuredMin != s) {
                // Dividing by density * fontScale undoes the sp-to-pixel conversion, so the text
                // comes out at about 72 * s pixels whatever the user's font scale.
                wordmark = measurer.measure(
                    text = "fentafen",
                    style = TextStyle(
                        fontFamily = wordFont,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = (72f * s / (density * fontScale)).sp, // 72 design px scaled by s
                        letterSpacing = (-0.5f * s / (density * fontScale)).sp
                    )
                )
                measuredMin = s
            }
            wordmark?.let { layout ->
                val bandTop = (1f - eLockup) * 44f * s
                withTransform(
                    {
                        // Clip to the band below the cluster so the wordmark rises into view.
                        clipRect(
                            left = offsetX,
                            top = 540f * s,
                            right = offsetX + 540f * s,
                            bottom = 635f * s
                        )
                    }
                ) {
                    // x centers the layout on design x = 270. y puts the first baseline at design
                    // y = 602, inside the 540..635 clip band.
                    drawText(
                        textLayoutResult = layout,
                        color = cyan,
                        topLeft = Offset(
                            270f * s + offsetX - layout.size.width / 2f,
                            602f * s - layout.firstBaseline + bandTop
                        ),
                        alpha = wAlpha
                    )
                }
            }
        }
    }
}

// --- Motion helpers ---

// Timeline segment helper: local 0..1 progress between [start, start+durationMs].
private fun seg(t: Float, start: Int, durationMs: Int): Float =
    ((t - start) / durationMs).coerceIn(0f, 1f)

/**
 * Like the other easings, this maps 0 to 0 and 1 to 1; inputs arrive already clamped by seg.
 */
private fun Float.easeOutCubic(): Float = 1f - (1f - this).let { it * it * it }

private fun Float.easeInOutCubic(): Float =
    if (this < 0.5f) 4f * this * this * this else 1f - (-2f * this + 2f).let { it * it * it } / 2f

private fun Float.easeOutQuart(): Float = 1f - (1f - this).let { it * it * it * it }

/**
 * Used only by beat, for the rising half.
 */
private fun Float.easeOutSine(): Float = sin(this * (PI / 2)).toFloat()

private fun Float.easeInOutSine(): Float = -(cos(this * PI).toFloat() - 1f) / 2f

private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

// 200ms rise from [start], then a 250ms fall back to rest.
private fun beat(t: Float, start: Int): Float {
    val up = seg(t, start, 200).easeOutSine()
    val down = seg(t, start + 200, 250).easeInOutSine()
    // While rising, down is 0. After 200 ms up stays 1 and down climbs, for example to 0.5 at
    // start + 325, giving 0.5.
    return up * (1f - down)
}

// Rounded bar of width 8 starting at [x], vertically centered on the centerline.
private fun DrawScope.bar(x: Float, height: Float, color: Color) {
    // Bars under 0.4 units are skipped, so nothing is drawn before their grow windows start.
    if (height < 0.4f) return
    // Clamped to half the height, so short bars stay fully rounded, and tall bars get the full 4,
    // half their width of 8.
    val cornerRadius = min(4f, height / 2f)
    drawRoundRect(
        color = color,
        topLeft = Offset(x, -height / 2f),
        size = Size(8f, height),
        cornerRadius = CornerRadius(cornerRadius)
    )
}
