/*
 * Derives an accent colour from album artwork and paints it as a soft glow. rememberTrackGlowColor
 * loads a small bitmap with Coil, runs Palette off the main thread and crossfades to the result,
 * falling back to the previous colour while a new one is extracted. dynamicArtGlow draws that
 * colour as a fading top gradient, only in dark theme with dynamic colour on.
 */
package com.fentafen.theme

import android.graphics.drawable.BitmapDrawable
import android.util.Log
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.palette.graphics.Palette
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.fentafen.data.local.ThemeManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberTrackGlowColor(albumArtUrl: String?): Color? {
    val context = LocalContext.current
    val extractedColor = remember {
        mutableStateOf<Color?>(null)
    }
    val cachedUrl = remember {
        mutableStateOf<String?>(null)
    }
    // Survives resets of extractedColor, so callers keep a colour between tracks and after
    // failures.
    val lastKnownColor = remember {
        mutableStateOf<Color?>(null)
    }

    LaunchedEffect(albumArtUrl) {
        val url = albumArtUrl ?: return@LaunchedEffect
        // cachedUrl is set only after success, so a failed URL is retried when it becomes the key
        // again.
        if (url.isBlank() || url == cachedUrl.value) return@LaunchedEffect

        // Clearing this makes the return fall back to lastKnownColor until the new palette is
        // ready.
        extractedColor.value = null
        try {
            val loader = Coil.imageLoader(context)
            // Hardware bitmaps are disabled because Palette must read the pixels; size 128 keeps
            // extraction cheap.
            val result = loader.execute(
                ImageRequest.Builder(context)
                    .data(url)
                    .allowHardware(false)
                    .size(128)
                    .build(),
            )
            val bitmap = (result as? SuccessResult)
                ?.drawable
                ?.let { it as? BitmapDrawable }
                ?.bitmap
                ?: return@LaunchedEffect

            val palette = withContext(Dispatchers.Default) {
                Palette.from(bitmap).generate()
            }
            val dominant = palette.getDominantColor(0xFF7DD3FC.toInt())
            // Vibrant falls back to dominant, which falls back to the fixed colour when the
            // palette is empty.
            val vibrant = palette.getVibrantColor(dominant)
            extractedColor.value = Color(vibrant)
            lastKnownColor.value = Color(vibrant)
            cachedUrl.value = url
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            Log.w("DynamicColor", "Unable to extract artwork palette", throwable)
        }
    }

    val animated = animateColorAsState(
        targetValue = extractedColor.value ?: Color.Transparent,
        animationSpec = tween(durationMillis = 700),
        label = "artGlow",
    ).value

    return if (extractedColor.value != null) animated else lastKnownColor.value
}

fun Modifier.dynamicArtGlow(
    glowColor: Color?,
    maxAlpha: Float = 0.16f,
): Modifier = this.drawBehind {
    val isActive = ThemeManager.dynamicColor && !ThemeManager.isLight
    if (!isActive || glowColor == null || glowColor == Color.Transparent) return@drawBehind
    // With height 1000 px, the gradient ends at y = 450 and stays transparent below.
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(
                glowColor.copy(alpha = maxAlpha),
                Color.Transparent,
            ),
            startY = 0f,
            endY = size.height * 0.45f,
        ),
    )
}
