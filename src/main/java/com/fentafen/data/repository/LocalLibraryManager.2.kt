package com.fentafen.data.repository

// Maps "device_<volume>_<id>" (or "device_<id>" for the external volume) to a MediaStore audio URI.
internal fun mediaStoreUriFromDeviceTrackId(trackId: String): String? {
    if (!trackId.startsWith("device_")) return null
    val raw = trackId.removePrefix("device_")
    // Splits on the last underscore so volume names may contain underscores; "device_ext_sd_42"
    // gives volume "ext_sd" and id 42.
    val lastUnderscore = raw.lastIndexOf('_')
    val volume = if (lastUnderscore > 0) raw.substring(0, lastUnderscore) else "external"
    val mediaId = (if (lastUnderscore > 0) raw.substring(lastUnderscore + 1) else raw).toLongOrNull() ?: return null
    // Only letters, digits, '_' and '-' pass, so the volume cannot add path segments to the URI.
    if (volume.isBlank() || volume.any { !it.isLetterOrDigit() && it != '_' && it != '-' }) return null
    return "content://media/$volume/audio/media/$mediaId"
}
