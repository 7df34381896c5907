/*
 * Pairs a domain Track with its category, device media id, volume, path and size.
 */
package com.fentafen.data.repository

import com.fentafen.domain.model.Track

data class DeviceTrack(
    val track: Track,
    val category: DeviceAudioCategory,
    val mediaId: Long,
    val volumeName: String,
    val relativePath: String,
    val sizeBytes: Long,
)
