package com.fentafen.core.ota

import java.io.File

/** A newer build offered by the cloud config: its version, where to fetch it and what it brings. */
data class UpdateInfo(
    val versionName: String,
    val downloadUrl: String,
    val title: String,
    val changelog: String,
)

/** Where the in-app update stands; [OtaManager.state] holds the current one. */
sealed class OtaState {
    data object Idle : OtaState()
    data object Checking : OtaState()
    data object UpToDate : OtaState()
    data class UpdateAvailable(val info: UpdateInfo) : OtaState()

    /** [progress] runs from 0 to 1; it stays 0 while the file's length is unknown. */
    data class Downloading(val info: UpdateInfo, val progress: Float) : OtaState()

    /** The update file is complete in the cache and can go to the system installer. */
    data class ReadyToInstall(val info: UpdateInfo, val file: File) : OtaState()
    data class Error(val message: String) : OtaState()
}
