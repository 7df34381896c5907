/*
 * Saves the queue and the playback settings to `playbackPrefs` under fixed keys. The queue is
 * reduced by `createPersistedQueueSnapshot`, and each track is sanitized and then serialized to
 * JSON with Gson. The settings come from the passed state, speed and vocal mode, and `apply()`
 * writes them in the background.
 */
package com.fentafen.data.player

import android.util.Log
import com.fentafen.core.audio.AudioVocalMode
import com.fentafen.domain.model.Track
import com.google.gson.Gson
import java.util.concurrent.CancellationException

internal fun MusicPlayerManager.saveFullQueueState(
    queue: List<Track>,
    queueIndex: Int,
    state: PlaybackState,
    speed: Float,
    vocal: AudioVocalMode,
) {
    try {
        val gson = Gson()
        val persisted = createPersistedQueueSnapshot(queue, queueIndex)
        val sanitizedQueue = persisted.tracks.map(::sanitizeTrackForQueuePersistence)
        // The index is clamped to 0, so a snapshot index of -1 is stored as 0.
        playbackPrefs.edit()
        .putString("saved_queue_json", gson.toJson(sanitizedQueue))
        .putInt("saved_queue_index", persisted.currentIndex.coerceAtLeast(0))
        .putBoolean("saved_shuffle", state.shuffleEnabled)
        .putInt("saved_repeat", state.repeatMode)
        .putFloat("saved_speed", speed)
        .putString("saved_vocal", vocal.name)
        .putBoolean("saved_ultra", state.ultraMixEnabled)
        .putBoolean("saved_autoplay", state.autoplayEnabled)
        .apply()
    } catch (error: RuntimeException) {
        // `CancellationException` is a `RuntimeException` subclass, so without this check
        // cancellation would be swallowed by the catch.
        if (error is CancellationException) throw error
        Log.w("MusicPlayerManager", "Unable to persist playback queue", error)
    }
}
