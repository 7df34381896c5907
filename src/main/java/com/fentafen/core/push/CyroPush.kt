package com.fentafen.core.push

import android.content.Context
import com.fentafen.FentaFenApplication
import com.fentafen.core.BroadcastNotifier
import com.fentafen.data.remote.CyroCloudConfig

/**
 * The app's push channel: the notification channel, the cloud config with its periodic refresh,
 * and the long-poll announcement watch through which the server pushes announcements.
 */
object CyroPush {
    fun start(context: Context) {
        val app = context.applicationContext
        val client = FentaFenApplication.dependencies.okHttpClient
        BroadcastNotifier.ensureChannel(app)
        CyroCloudConfig.init(app, client)
        CyroCloudConfig.startAnnouncementWatch(client)
    }
}
