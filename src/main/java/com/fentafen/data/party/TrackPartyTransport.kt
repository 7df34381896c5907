package com.fentafen.data.party

import com.fentafen.domain.model.Track
import com.google.gson.JsonObject

/**
 * The track as the party server gets it: catalog fields only. Stream URLs, the local file, its
 * encryption IV and the like flag belong to this device, so each guest resolves its own stream.
 */
internal fun Track.forPartyTransport(): Track = copy(
    streamingUrl = null,
    localFilePath = null,
    isDownloaded = false,
    encryptionIv = null,
    isLiked = false,
    streamUrlExpiresAt = null,
)

/** Reads a track pushed by the host; fields it left out take Track's defaults. */
internal fun trackFromParty(json: JsonObject): Track = Track(
    id = json.get("id").asString,
    title = json.get("title")?.asString.orEmpty(),
    artist = json.get("artist")?.asString.orEmpty(),
    album = json.get("album")?.asString.orEmpty(),
    albumArtUrl = json.get("albumArtUrl")?.takeIf { it.isJsonPrimitive }?.asString,
    durationMs = json.get("durationMs")?.asLong ?: 0L,
)
