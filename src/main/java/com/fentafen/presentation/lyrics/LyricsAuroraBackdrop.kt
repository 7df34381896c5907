/*
 * Builds a full-screen lyrics backdrop by stacking layers in one box: the blurred, enlarged
 * artwork, or an accent radial gradient when there is no URL; then a flat dark scrim, a
 * top-and-bottom fade, and two accent glows whose centres slide with a shared drift value. Caller
 * content draws last, on top. A separate helper brightens dim accent colours by blending them
 * toward white.
 */
package com.fentafen.presentation.lyrics

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.fentafen.data.local.ThemeManager
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterBackground

/**
 * Layers are drawn in declaration order, so each later Box paints over the earlier ones, and
 * content must stay last to remain above them.
 */
@Composable
fun LyricsAuroraBackdrop(
    artworkUrl: String?,
    modifier: Modifier = Modifier,
    accent: Color = HunterAccent,
    spinning: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    // drift runs from 0 to 1 over 16 seconds and then back, because RepeatMode.Reverse replays the
    // tween backwards. The transition is only created while motion is allowed and spinning is
    // true.
    val drift = if (!ThemeManager.reduceMotion && spinning) {
        val transition = rememberInfiniteTransition(label = "lyrics-aurora")
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(16_000, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "lyrics-aurora-drift",
        ).value
    } else {
        // With motion off, the glows rest at their midpoints, for example the first glow centre at
        // 0.22 of width and 0.13 of height.
        0.5f
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(HunterBackground),
    ) {
        // Gradient centres and radii take pixels, so the constraint sizes are converted with the
        // current density.
        val width = with(LocalDensity.current) { maxWidth.toPx() }
        val height = with(LocalDensity.current) { maxHeight.toPx() }

        // A null, empty or whitespace-only URL falls back to the gradient.
        if (!artworkUrl.isNullOrBlank()) {
            AsyncImage(
                model = artworkUrl,
                contentDescription = null,
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer {
                        // Scaling by 1.7 about the centre pushes the image past the box edges, and
                        // the unbounded blur lets the softened pixels spread beyond them too.
                        scaleX = 1.7f
                        scaleY = 1.7f
                        alpha = 0.92f
                    }
                    .blur(radius = 92.dp, edgeTreatment = BlurredEdgeTreatment.Unbounded),
                contentScale = ContentScale.Crop,
                alignment = Alignment.Center,
            )
        } else {
            Box(
                modifier = Modifier.matchParentSize().background(
                    Brush.radialGradient(
                        colors = listOf(accent.copy(alpha = 0.34f), HunterBackground),
                        center = Offset(width * 0.5f, height * 0.32f),
                        radius = width * 1.2f,
                    ),
                ),
            )
        }

        // Flat scrim that darkens whichever base layer was drawn.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(HunterBackground.copy(alpha = 0.58f)),
        )

        // Darkens the top and bottom toward the edges and leaves the middle band from 0.24 to 0.76
        // untouched.
        Box(
            modifier = Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    0.00f to HunterBackground.copy(alpha = 0.52f),
                    0.09f to HunterBackground.copy(alpha = 0.20f),
                    0.24f to Color.Transparent,
                    0.76f to Color.Transparent,
                    0.90f to HunterBackground.copy(alpha = 0.24f),
                    1.00f to HunterBackground.copy(alpha = 0.58f),
                ),
            ),
        )

        // As drift goes from 0 to 1, this centre travels from (0.14w, 0.10h) to (0.30w, 0.16h).
        Box(
            modifier = Modifier.matchParentSize().background(
                Brush.radialGradient(
                    colors = listOf(accent.copy(alpha = 0.26f), Color.Transparent),
                    center = Offset(
                        x = width * (0.14f + drift * 0.16f),
                        y = height * (0.10f + drift * 0.06f),
                    ),
                    radius = width * 1.05f,
                ),
            ),
        )
        // This glow moves against the first, from (0.92w, 0.74h) to (0.74w, 0.66h), and is weaker
        // at 0.17 alpha.
        Box(
            modifier = Modifier.matchParentSize().background(
                Brush.radialGradient(
                    colors = listOf(accent.copy(alpha = 0.17f), Color.Transparent),
                    center = Offset(
                        x = width * (0.92f - drift * 0.18f),
                        y = height * (0.74f - drift * 0.08f),
                    ),
                    radius = width * 1.1f,
                ),
            ),
        )

        content()
    }
}

// Lifts dark accent colours toward white so they stay readable on the backdrop.
fun readableLyricAccent(candidate: Color?): Color {
    val color = candidate ?: return HunterAccent
    // Nearly transparent colours count as missing.
    if (color.alpha <= 0.02f) return HunterAccent
    val luminance = color.luminance()
    // Colours at or above 0.34 relative luminance pass unchanged.
    if (luminance >= 0.34f) return color
    // The blend amount grows linearly as luminance falls: 0.17 gives 0.36 toward white, and pure
    // black reaches the 0.72 cap.
    val correction = ((0.34f - luminance) / 0.34f * 0.72f).coerceIn(0f, 0.72f)
    return lerp(color, Color.White, correction)
}
