/*
 * Cleans and checks artwork image URLs, then builds an ordered list of URLs to try for a track's
 * artwork. normalize trims the input and decodes HTML entities. It rejects malformed,
 * credential-bearing, media-file and non-web URLs and returns local content, file and
 * android.resource URIs as decoded. For accepted web URLs it upgrades known image CDNs to https,
 * drops the fragment and rewrites some YouTube and Google image paths. candidates normalizes the
 * URL and takes a video id from the track id or from the URL. It skips an expired URL when a video
 * id exists, adds two ytimg thumbnails and deduplicates the result.
 */
package com.fentafen.core.image

import java.net.URI
import java.util.Locale

object ArtworkUrlPolicy {
    /**
     * Also the size written into clamped Google size suffixes.
     */
    const val MAX_DECODE_SIZE_PX = 1024
    const val PRELOAD_SIZE_PX = 512
    const val TRACK_ID_PARAMETER = "fentafen.artwork.trackId"

    private const val MAX_URL_LENGTH = 8192
    /**
     * Eleven letters, digits, underscores or hyphens, used to treat a bare track id as a video id.
     */
    private val videoId = Regex("[A-Za-z0-9_-]{11}")
    /**
     * A track id starting with any of these, in any case, is never taken as a video id.
     */
    private val nonVideoPrefixes = listOf(
        "audius_", "saavn_", "jiosaavn_", "device_", "local_", "podcast_", "mb_",
    )
    private val videoPath =
        Regex("^/vi(?:_webp)?/([A-Za-z0-9_-]{11})/[^/]+$")
    private val htmlEntity =
        Regex("&(?:amp|quot|apos|#0*38|#x0*26|#0*34|#x0*22|#0*39|#x0*27);", RegexOption.IGNORE_CASE)
    private val mediaExtension =
        Regex("\\.(?:mp3|m4a|mp4|webm|aac|flac|ogg|wav|m3u8|mpd)$", RegexOption.IGNORE_CASE)
    /**
     * Matches a trailing "=w<W>-h<H>" or "=s<S>" plus hyphen options, e.g. "=w2000-h1500-p".
     */
    private val googleSize = Regex("=(?:w\\d+-h\\d+|s\\d+)(?:-[A-Za-z0-9]+)*$")

    fun normalize(raw: String?): String? {
        val input = raw?.trim() ?: return null
        if (input.isEmpty() || input.length > MAX_URL_LENGTH) return null

        var value = input
        // Decode a few rounds so multiply-escaped entities are unwrapped too.
        repeat(3) {
            // Each pass strips one layer, so "&amp;amp;amp;" becomes "&amp;amp;", then "&amp;",
            // then "&".
            value = htmlEntity.replace(value) { match ->
                when (match.value.lowercase()) {
                    "&amp;", "&#38;", "&#x26;" -> "&"
                    "&quot;", "&#34;", "&#x22;" -> "\""
                    "&apos;", "&#39;", "&#x27;" -> "'"
                    else -> {
                        // Strips the leading "&#" and trailing ";", so "&#0038;" yields "0038",
                        // which parses to 38 and becomes "&".
                        val body = match.value.substring(2, match.value.length - 1)
                        val code = if (body.startsWith("x", ignoreCase = true)) {
                            body.drop(1).toIntOrNull(16)
                        } else {
                            body.toIntOrNull()
                        }
                        code?.toChar()?.toString() ?: match.value
                    }
                }
            }
        }
        if (value.startsWith("//")) value = "https:$value"
        // Any whitespace, control character, '<' or '>' left after decoding rejects the whole URL.
        if (
            value.any { character ->
                character.isWhitespace() ||
                    character.code < 0x20 ||
                    character.code == 0x3c ||
                    character.code == 0x3e
            }
        ) {
            return null
        }

        val uri = parse(value) ?: return null
        // Local schemes return here, skipping the host, user-info and extension checks and all
        // rewriting.
        when (uri.scheme?.lowercase()) {
            "content", "file", "android.resource" -> return value
            "http", "https" -> Unit
            else -> return null
        }
        val host = uri.host?.takeIf { it.isNotBlank() } ?: return null
        // Rejects user info and paths ending in a media or playlist extension, e.g.
        // ".../song.m4a".
        if (uri.rawUserInfo != null || mediaExtension.containsMatchIn(uri.path.orEmpty())) return null

        val lowerHost = host.lowercase()
        var normalized = value
        val isRemoteAsset =
            isYouTubeImageHost(lowerHost) || lowerHost.endsWith(".ggpht.com") ||
                lowerHost.endsWith(".googleusercontent.com") || lowerHost == "saavncdn.com" ||
                lowerHost.endsWith(".saavncdn.com")
        // Known image CDNs are upgraded to https.
        if (uri.scheme.equals("http", true) && isRemoteAsset) {
            normalized = "https:${value.substringAfter(':')}"
        }
        normalized = normalized.substringBefore('#')

        if (isYouTubeImageHost(lowerHost)) {
            if (videoPath.matches(uri.path.orEmpty())) {
                normalized = Regex("/(hq|mq|sd|maxres)sddefault\\.(jpg|webp)(?=[?#]|$)")
                    .replace(normalized, "/$1default.$2")
            }
        }

        // Clamp oversized Google image size suffixes to the decode limit.
        if ((lowerHost == "lh3.googleusercontent.com" || lowerHost.endsWith(".ggpht.com")) && uri.rawQuery == null) {
            normalized = googleSize.replace(normalized) { match ->
                val dimensions = Regex("\\d+")
                    .findAll(match.value.substringBefore("-l"))
                    .map { it.value.toIntOrNull() ?: 0 }
                // Digits come from the part before "-l", so "=w2000-h1500-p" yields 2000 and 1500
                // and is replaced, while "=s800" stays.
                if (dimensions.any { it > MAX_DECODE_SIZE_PX }) {
                    "=w$MAX_DECODE_SIZE_PX-h$MAX_DECODE_SIZE_PX-l90-rj"
                } else {
                    match.value
                }
            }
        }
        return normalized
    }

    fun candidates(
        trackId: String?,
        raw: String?,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1_000,
    ): List<String> {
        val normalized = normalize(raw)
        // Track ids that look like YouTube video ids (and carry no other source prefix) get thumbnail fallbacks.
        val likelyVideoId =
            trackId?.takeIf { id ->
                videoId.matches(id) && nonVideoPrefixes.none { id.startsWith(it, ignoreCase = true) }
            } ?: videoIdFromUrl(normalized)
        val urls = mutableListOf<String>()
        // Without a video id the URL is kept even if expired; with one, an expired URL gives way
        // to the thumbnails.
        if (normalized != null && (likelyVideoId == null || !isExpired(normalized, nowEpochSeconds))) {
            urls += normalized
        }
        likelyVideoId?.let {
            urls += "https://i.ytimg.com/vi/$it/hqdefault.jpg"
            urls += "https://i.ytimg.com/vi/$it/mqdefault.jpg"
        }
        // distinct keeps first-seen order, so an input equal to the hqdefault thumbnail appears
        // once.
        return urls.distinct().take(3)
    }

    fun videoIdFromUrl(url: String?): String? {
        val uri = parse(url ?: return null) ?: return null
        if (!isYouTubeImageHost(uri.host?.lowercase().orEmpty())) return null
        // matchEntire needs the whole path to match, so extra segments give null.
        return videoPath.matchEntire(uri.path.orEmpty())?.groupValues?.get(1)
    }

    fun isExpired(url: String, nowEpochSeconds: Long): Boolean {
        val uri = parse(url) ?: return false
        val query = uri.rawQuery ?: return false
        // Expired when expire, expires or expiration in any case has a numeric value at or before
        // now, e.g. expire=100 at now 100; other parameters are ignored.
        return query.split('&').any { parameter ->
            val name = parameter.substringBefore('=').lowercase()
            val value = parameter.substringAfter('=', "").toLongOrNull() ?: return@any false
            name in setOf("expire", "expires", "expiration") && value <= nowEpochSeconds
        }
    }

    private fun isYouTubeImageHost(host: String): Boolean =
        host == "ytimg.com" || host.endsWith(".ytimg.com") || host == "img.youtube.com"

    private fun parse(value: String): URI? =
        try {
            // Any parse failure becomes null, which callers read as rejection, no id or not
            // expired.
            URI(value)
        } catch (_: Exception) {
            null
        }
}
