/*
 * Decides whether a playback source string is usable, groups remote hosts into families and builds
 * a stable fingerprint for a stream, all through java.net.URI parsing. Each entry point trims its
 * input, handles absolute local paths with isPlayableLocalPath before or instead of parsing, and
 * otherwise branches on the lowercased scheme. Query parameters are read by queryValues straight
 * from the raw, still-encoded query string. Fingerprints are lowercase SHA-256 hex digests of a
 * canonical text, so two URLs that differ only in ignored query parameters or in the server within
 * a host family produce the same value.
 */
package com.fentafen.data.repository

import java.net.URI
import java.security.MessageDigest
import java.util.Locale

private val LOCAL_PLAYBACK_SCHEMES = setOf(
    "content",
    "file",
    "asset",
    "rawresource",
    "android.resource",
    "encrypted",
)

/**
 * Margin added to the current time: a signed URL whose expire value falls within this many seconds
 * from now is rejected.
 */
private const val DEFAULT_EXPIRY_SAFETY_SECONDS = 180L
private const val MAX_LOCAL_PATH_LENGTH = 4096

internal fun isSupportedPlaybackUrl(
    value: String?,
    nowEpochSeconds: Long = System.currentTimeMillis() / 1000,
    expirySafetySeconds: Long = DEFAULT_EXPIRY_SAFETY_SECONDS,
): Boolean {
    val raw = value?.trim().orEmpty()
    // An empty string does not start with "/", so blank or null input ends here as false.
    if (raw.isEmpty()) return isPlayableLocalPath(raw)
    val uri = runCatching { URI(raw) }.getOrNull() ?: return false
    // A string without a scheme, such as "/music/a.mp3", is judged only as an absolute local path.
    val scheme = uri.scheme ?: return isPlayableLocalPath(raw)
    when (scheme.lowercase(Locale.US)) {
        in LOCAL_PLAYBACK_SCHEMES -> return uri.rawSchemeSpecificPart?.isNotBlank() == true
        "http", "https" -> Unit
        else -> return false
    }
    // Remote URLs need a host and must not carry user info such as "user@host".
    if (uri.host.isNullOrBlank() || uri.userInfo != null) return false
    // A negative safety margin is clamped to zero. With now = 1000 and the default margin of 180,
    // the latest disallowed expiry is 1180, so expire=1181 passes and expire=1180 fails.
    val latestAllowedExpiry = nowEpochSeconds + expirySafetySeconds.coerceAtLeast(0L)
    // Every expire value must be numeric and later than the limit; a URL with no expire parameter
    // passes because all() over an empty list is true.
    return uri.rawQuery.queryValues("expire").all { value ->
        val expiry = value.toLongOrNull() ?: return@all false
        expiry > latestAllowedExpiry
    }
}

private fun isPlayableLocalPath(candidate: String): Boolean =
    candidate.startsWith("/") &&
        candidate.length <= MAX_LOCAL_PATH_LENGTH &&
        candidate.none { it == '\u0000' || it == '\n' || it == '\r' }

/**
 * Returns "local", "invalid", the name of one of three known parent domains, or the lowercased
 * host itself.
 */
internal fun streamHostFamily(value: String?): String {
    val raw = value?.trim().orEmpty()
    if (isPlayableLocalPath(raw)) return "local"
    val uri = runCatching { URI(raw) }.getOrNull() ?: return "invalid"
    val scheme = uri.scheme?.lowercase(Locale.US).orEmpty()
    if (scheme in LOCAL_PLAYBACK_SCHEMES) return "local"
    if (scheme != "http" && scheme != "https") return "invalid"
    val host = uri.host?.lowercase(Locale.US).orEmpty()
    if (host.isBlank()) return "invalid"
    return when {
        // The suffix check includes the dot, so "rr3---sn.googlevideo.com" maps to the family
        // while "evilgooglevideo.com" stays as its own host.
        host == "googlevideo.com" || host.endsWith(".googlevideo.com") -> "googlevideo.com"
        host == "saavncdn.com" || host.endsWith(".saavncdn.com") -> "saavncdn.com"
        host == "audius.co" || host.endsWith(".audius.co") -> "audius.co"
        else -> host
    }
}

/**
 * Only the scheme is checked here; no host or expiry rules apply, unlike isSupportedPlaybackUrl.
 */
internal fun isRemotePlaybackUrl(value: String?): Boolean {
    val raw = value?.trim().orEmpty()
    val uri = runCatching { URI(raw) }.getOrNull() ?: return false
    return uri.scheme.equals("http", ignoreCase = true) ||
        uri.scheme.equals("https", ignoreCase = true)
}

/**
 * Returns null when the text cannot be parsed, has no scheme, has a blank http(s) host or uses any
 * other scheme.
 */
internal fun streamSourceFingerprint(value: String): String? {
    val raw = value.trim()
    if (isPlayableLocalPath(raw)) {
        return sha256("file||$raw")
    }
    val uri = runCatching { URI(raw) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase(Locale.US) ?: return null
    val canonical = when {
        scheme in LOCAL_PLAYBACK_SCHEMES -> {
            "$scheme|${uri.authority.orEmpty()}|${uri.path.orEmpty()}"
        }
        scheme == "http" || scheme == "https" -> {
            val host = uri.host?.lowercase(Locale.US)?.takeIf { it.isNotBlank() } ?: return null
            val parentHost = when {
                host == "googlevideo.com" || host.endsWith(".googlevideo.com") -> "googlevideo.com"
                host == "saavncdn.com" || host.endsWith(".saavncdn.com") -> "saavncdn.com"
                host == "audius.co" || host.endsWith(".audius.co") -> "audius.co"
                else -> host
            }
            // Only the itag, mime and quality parameters are kept; all other query values are ignored.
            val stableQuery = listOf("itag", "mime", "quality")
                .flatMap { name -> uri.rawQuery.queryValues(name).map { value -> "$name=$value" } }
                .joinToString("&")
            "$scheme|$parentHost|${uri.path.orEmpty()}|$stableQuery"
        }
        else -> return null
    }
    return sha256(canonical)
}

/**
 * Splits the raw query on '&' and matches names ignoring case, so "itag=140&ITAG=251&x" gives
 * ["140", "251"] for "itag"; a part with no '=' yields "" as its value.
 */
private fun String?.queryValues(requestedName: String): List<String> {
    if (isNullOrEmpty()) return emptyList()
    return split('&').mapNotNull { part ->
        val separator = part.indexOf('=')
        val name = if (separator >= 0) part.substring(0, separator) else part
        if (!name.equals(requestedName, ignoreCase = true)) return@mapNotNull null
        if (separator >= 0) part.substring(separator + 1) else ""
    }
}

/**
 * Each byte is masked to 0..255 and printed as two hex digits, giving a 64-character lowercase
 * string.
 */
private fun sha256(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { "%02x".format(Locale.US, it.toInt() and 0xff) }
