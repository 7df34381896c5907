package com.fentafen

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.media3.session.MediaSessionService
import com.fentafen.data.player.PlaybackService
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.nativeruntime.DefaultNativeRuntimeLoader
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import stubs.server.ReplacementServerRule

/**
 * The start (not a test: surefire runs it only when named):
 * `mvn test -Dtest=StartApp -Dfentafen.start.account=email,Name -Dfentafen.start.seconds=5 -Dfentafen.start.png=target/screen.png`.
 * The replacement server runs on loopback and the app is pointed at it; the account, when given, is
 * stored as the signed-in Google identity that the sign-in would return, and the app's onboarding
 * checks it with the access server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        val account = System.getProperty("fentafen.start.account").orEmpty()
        if (account.isNotBlank()) {
            FentaFenApplication.dependencies.userProfileManager
                .signInWithGoogle(account.substringAfter(',', "").trim(), account.substringBefore(',').trim())
        }
        // Frames come only as the clock moves, so animations take their real time.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // As Android's host does, bindService reaches the app's own PlaybackService.
        val app = RuntimeEnvironment.getApplication()
        // This service is created but never destroyed here, so it stays bound for the whole run.
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        // Real time for the network, the same time on the main looper's clock.
        repeat((System.getProperty("fentafen.start.seconds", "5").toDouble() * 10).toInt()) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val view = activity.window.decorView
        // Sized from the decor view as laid out by setup(), at the configured w411dp-h891dp
        // screen.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        // A dialog has a window of its own: it is drawn dimmed-over and centred, as on a device.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            canvas.drawColor(0x99000000.toInt())
            // Centres the dialog. For example, a 1080 px wide screen and an 800 px dialog give an
            // offset of 140 px.
            canvas.translate((view.width - dialog.width) / 2f, (view.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        // absoluteFile makes parentFile non-null, even for a bare file name.
        val png = File(System.getProperty("fentafen.start.png", "target/screen.png")).absoluteFile
        png.parentFile.mkdirs()
        // PNG is lossless, so the quality argument has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
    }

    companion object {
        @ClassRule
        @JvmField
        val server = ReplacementServerRule()

        @BeforeClass
        @JvmStatic
        fun loadNativeGraphics() {
            // The native graphics load here, on the main thread, before the app's background
            // threads (the audio cache's SQLite) would load the native runtime without them.
            DefaultNativeRuntimeLoader.injectAndLoad()
        }
    }
}
