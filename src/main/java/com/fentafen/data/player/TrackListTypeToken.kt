/*
 * Captures the generic type List<Track> so Gson can deserialize a track list.
 */
package com.fentafen.data.player

import com.fentafen.domain.model.Track
import com.google.gson.reflect.TypeToken

internal class TrackListTypeToken : TypeToken<List<Track>>()
