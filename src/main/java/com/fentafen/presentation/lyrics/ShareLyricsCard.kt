/*
 * Turns a lyric into a 1080×1920 PNG story card and hands it to the system share sheet.
 * shareLyricsCard loads the optional cover through Coil's image loader. It then draws the card and
 * writes it to the cache directory on the IO dispatcher. Finally it exposes the file through a
 * FileProvider URI in an ACTION_SEND chooser. drawCard lays the card out from top to bottom with
 * one running y position, so each block's height decides where the next block starts.
 */
package com.fentafen.presentation.lyrics

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import androidx.core.content.FileProvider
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val CARD_WIDTH = 1080
private const val CARD_HEIGHT = 1920
private const val MARGIN = 96f

/**
 * Draws a story card (artwork, lyric, title and artist) into cacheDir/story_card_*.png and opens
 * the share sheet for it. False when the card could not be made; a missing artwork only leaves
 * the card without a cover.
 */
suspend fun shareLyricsCard(
    context: Context,
    title: String,
    artist: String,
    lyricText: String,
    artworkUrl: String?,
): Boolean {
    return try {
        // A null or blank URL skips the image request entirely.
        val artwork = artworkUrl?.takeIf { it.isNotBlank() }?.let { loadArtwork(context, it) }
        // Drawing, PNG encoding and the file write all run off the main thread, and the timestamp
        // gives each card its own file.
        val file = withContext(Dispatchers.IO) {
            val card = drawCard(title, artist, lyricText, artwork)
            // The app's cache prune removes story_card_ files once they are an hour old.
            File(context.cacheDir, "story_card_${System.currentTimeMillis()}.png").also { out ->
                out.outputStream().use { card.compress(Bitmap.CompressFormat.PNG, 100, it) }
                card.recycle()
            }
        }
        // The authority must match a FileProvider whose paths cover the cache directory. Otherwise
        // this call throws and the catch below returns false.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.lyriccards", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, "$title · $artist")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Setting ClipData lets the read-grant flag reach the app picked in the chooser, not only
        // the chooser itself.
        send.clipData = ClipData.newRawUri(null, uri)
        context.startActivity(
            Intent.createChooser(send, "Share lyrics").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        true
    } catch (e: CancellationException) {
        // Cancellation propagates instead of being reported as a failed share.
        throw e
    } catch (e: Exception) {
        Log.w("ShareLyricsCard", "Unable to share a lyric card", e)
        false
    }
}

/**
 * Decodes at up to the card width. Hardware bitmaps cannot be drawn onto the software Canvas in
 * drawCard, so they are turned off. Any error or non-bitmap drawable yields null.
 */
private suspend fun loadArtwork(context: Context, url: String): Bitmap? {
    val request = ImageRequest.Builder(context)
        .data(url)
        .size(CARD_WIDTH)
        .allowHardware(false)
        .build()
    val result = context.imageLoader.execute(request) as? SuccessResult ?: return null
    return (result.drawable as? BitmapDrawable)?.bitmap
}

private fun drawCard(title: String, artist: String, lyricText: String, artwork: Bitmap?): Bitmap {
    val card = Bitmap.createBitmap(CARD_WIDTH, CARD_HEIGHT, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(card)
    val background = Paint().apply {
        shader = LinearGradient(
            0f, 0f, 0f, CARD_HEIGHT.toFloat(),
            0xFF1F1B2E.toInt(), 0xFF07070A.toInt(), Shader.TileMode.CLAMP,
        )
    }
    canvas.drawRect(0f, 0f, CARD_WIDTH.toFloat(), CARD_HEIGHT.toFloat(), background)

    // Running y position in pixels. With a cover, side = 1080 − 192 − 240 = 648 and left = 216, so
    // the cover spans 260 to 908 and the lyric starts at 1004. Without a cover the lyric starts at
    // 260.
    var top = 260f
    if (artwork != null) {
        val side = CARD_WIDTH - 2 * MARGIN - 240f
        val left = (CARD_WIDTH - side) / 2f
        canvas.drawBitmap(artwork, null, RectF(left, top, left + side, top + side), Paint(Paint.FILTER_BITMAP_FLAG))
        top += side + 96f
    }

    val width = (CARD_WIDTH - 2 * MARGIN).toInt()
    val lyricPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textSize = 64f
        typeface = Typeface.DEFAULT_BOLD
    }
    // Wraps the lyric to 1080 − 2 × 96 = 888 px and keeps at most eight lines; text beyond them is
    // not drawn.
    val lyric = StaticLayout.Builder.obtain(lyricText, 0, lyricText.length, lyricPaint, width)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setLineSpacing(12f, 1f)
        .setMaxLines(8)
        .build()
    // StaticLayout draws from the origin, so the canvas is shifted to the text position and then
    // restored for the later drawText calls.
    canvas.save()
    canvas.translate(MARGIN, top)
    lyric.draw(canvas)
    canvas.restore()
    // drawText takes a baseline, so the title's baseline sits 72 px below the lyric and the
    // artist's baseline sits 56 px below that.
    top += lyric.height + 72f

    val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textSize = 44f
        typeface = Typeface.DEFAULT_BOLD
    }
    val artistPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFA7B8C6.toInt()
        textSize = 38f
    }
    // Title and artist are single lines cut to 60 characters; they never wrap.
    canvas.drawText(title, 0, title.length.coerceAtMost(60), MARGIN, top, titlePaint)
    canvas.drawText(artist, 0, artist.length.coerceAtMost(60), MARGIN, top + 56f, artistPaint)
    return card
}
