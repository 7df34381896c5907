/*
 * Holds one scan's outcome; isEmptySuccess is true only when nothing failed but no tracks were
 * found.
 */
package com.fentafen.data.repository

data class DeviceScanResult(
    val tracks: List<DeviceTrack> = emptyList(),
    val permissionDenied: Boolean = false,
    val error: String? = null,
) {
    val isEmptySuccess: Boolean get() = tracks.isEmpty() && !permissionDenied && error == null
}
