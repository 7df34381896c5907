/*
 * Display labels for the categories that scanned device audio is grouped into.
 */
package com.fentafen.data.repository

enum class DeviceAudioCategory(val label: String) {
    MUSIC("Music"),
    RINGTONE("Ringtones"),
    ALARM("Alarms"),
    NOTIFICATION("Notifications"),
    OTHER("Other audio"),
}
