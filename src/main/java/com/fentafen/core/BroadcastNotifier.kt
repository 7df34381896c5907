package com.fentafen.core

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.fentafen.R
import com.fentafen.data.local.cachePreferences
import com.fentafen.data.remote.CloudAppConfig
import com.fentafen.presentation.announcement.AnnouncementDismissals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Posts cloud announcements as system notifications, once per announcement, and remembers that
 * the notification permission was asked for.
 */
object BroadcastNotifier {
    private const val CHANNEL_ID = "fentafen_announcements"
    private const val PREFS = "fentafen_broadcasts"
    private const val KEY_PERMISSION_ASKED = "notification_permission_asked"
    private const val KEY_NOTIFIED_ID = "last_notified_announcement_id"
    private const val NOTIFICATION_ID = 4_201
    private const val MAX_IMAGE_BYTES = 2 * 1024 * 1024

    private fun prefs(context: Context) = context.cachePreferences(PREFS, Context.MODE_PRIVATE)

    /** True on Android 13+ while the permission is missing and has never been asked for. */
    fun shouldAskPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            !prefs(context).getBoolean(KEY_PERMISSION_ASKED, false)

    fun markPermissionAsked(context: Context) {
        prefs(context).edit().putBoolean(KEY_PERMISSION_ASKED, true).apply()
    }

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Announcements", NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    /**
     * Notifies an active announcement unless it was already notified or already seen in the app.
     * The id is recorded only after the notification is posted.
     */
    suspend fun notifyIfNew(context: Context, config: CloudAppConfig, client: OkHttpClient) {
        if (!config.announcementActive) return
        val id = AnnouncementDismissals.stableId(config)
        if (prefs(context).getString(KEY_NOTIFIED_ID, "") == id) return
        if (AnnouncementDismissals.lastSeenId(context) == id) return
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return
        ensureChannel(context)
        val picture = config.announcementImageUrl.takeIf { it.isNotBlank() }?.let { loadPicture(client, it) }
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("FentaFen")
            .setContentText(config.announcementText)
            .setStyle(
                if (picture != null) NotificationCompat.BigPictureStyle().bigPicture(picture)
                else NotificationCompat.BigTextStyle().bigText(config.announcementText),
            )
            .setAutoCancel(true)
        if (launch != null) {
            builder.setContentIntent(
                PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
            )
        }
        try {
            manager.notify(NOTIFICATION_ID, builder.build())
        } catch (e: SecurityException) {
            return
        }
        prefs(context).edit().putString(KEY_NOTIFIED_ID, id).apply()
    }

    // A failed or oversized image leaves the notification text-only.
    private suspend fun loadPicture(client: OkHttpClient, url: String): Bitmap? = withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body ?: return@use null
                if (!response.isSuccessful || body.contentLength() > MAX_IMAGE_BYTES) return@use null
                val bytes = body.bytes()
                if (bytes.size > MAX_IMAGE_BYTES) null else BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        }.getOrNull()
    }
}
