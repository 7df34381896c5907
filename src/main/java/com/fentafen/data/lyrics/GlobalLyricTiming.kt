/*
 * Keeps a per-song map of millisecond lyric corrections, published through offsetsState. init
 * loads the map and its revision from shared preferences once. refresh calls init, then tries each
 * ApiConfig candidate base in order; the first that returns a JSON object replaces the map and is
 * persisted. Cached and fetched maps both go through parseOffsets, so the stored values are
 * already filtered and clamped.
 */
package com.fentafen.data.lyrics

import android.content.Context
import android.util.Log
import com.fentafen.core.ApiConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.LinkedHashMap

/**
 * Per-song lyric timing corrections in milliseconds.
 *
 * The map is fetched from the server and cached in shared preferences;
 * songs without an entry get no correction.
 */
object GlobalLyricTiming {
    private const val TAG = "GlobalLyricTiming"
    private const val PREFS = "cyro_lyric_timing"
    private const val KEY_OFFSETS = "offsets"
    private const val KEY_REVISION = "revision"
    private const val MAX_BYTES = 256 * 1024

    private val _offsets = MutableStateFlow<Map<String, Long>>(emptyMap())
    val offsetsState: StateFlow<Map<String, Long>> = _offsets.asStateFlow()

    /**
     * Stays -1 until a revision is read; refresh compares it with the server's revision to skip
     * unchanged maps.
     */
    @Volatile private var revision = -1
    @Volatile private var initialised = false

    /** Load the persisted map. Safe to call more than once. */
    fun init(context: Context) {
        if (initialised) return
        // Set before loading, so each later call returns at once, including the one inside every
        // refresh.
        initialised = true
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        revision = prefs.getInt(KEY_REVISION, -1)
        val cached = prefs.getString(KEY_OFFSETS, null)
        if (!cached.isNullOrBlank()) {
            try {
                // A corrupt cached string is only logged; the map stays as it was, and the
                // revision read above is kept.
                _offsets.value = parseOffsets(JSONObject(cached))
            } catch (e: Throwable) {
                Log.w(TAG, "Ignoring unreadable cached lyric timing", e)
            }
        }
    }

    /** The millisecond correction for [songId], or 0 when the song is unknown. */
    fun offsetFor(songId: String?): Long {
        // Trimming lets " abc " match key "abc"; null or blank ids return 0 without a lookup.
        val id = songId?.trim().orEmpty()
        if (id.isEmpty()) return 0L
        return _offsets.value[id] ?: 0L
    }

    /** Fetch a fresh map from the server. Quiet and best-effort — a
     *  failure here just means we keep the cached values. */
    fun refresh(context: Context, client: OkHttpClient) {
        init(context)
        val app = context.applicationContext
        for (base in ApiConfig.candidates()) {
            val request = Request.Builder()
                .url("${base.trimEnd('/')}/api/lyrics/timing")
                .addHeader("Accept", "application/json")
                .addHeader("Cache-Control", "no-cache")
                .build()
            try {
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use
                    val body = response.body?.string().orEmpty()
                    // Blank bodies, or bodies not opening with a brace, go to the next candidate
                    // without parsing.
                    if (body.isBlank() || !body.trimStart().startsWith("{")) return@use
                    val json = JSONObject(body)
                    val rev = json.optInt("revision", 0)
                    val map = parseOffsets(json.optJSONObject("offsets"))
                    ApiConfig.remember(base)
                    // Returns from refresh itself. For example, a cached revision of 3 with an
                    // identical map means no state change and no preference write.
                    if (rev == revision && map == _offsets.value) return
                    revision = rev
                    _offsets.value = map
                    // Encodes the parsed map, so the cache holds clamped values with zeros
                    // removed.
                    val encoded = JSONObject().apply {
                        for ((key, value) in map) put(key, value)
                    }
                    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putInt(KEY_REVISION, rev)
                        .putString(KEY_OFFSETS, encoded.toString())
                        .apply()
                    return
                }
            } catch (e: Exception) {
                // Network or JSON errors move on to the next base; if every base fails, the cached
                // map stays.
                Log.w(TAG, "Lyric timing fetch failed on $base", e)
            }
        }
    }

    private fun parseOffsets(block: JSONObject?): Map<String, Long> {
        if (block == null) return emptyMap()
        val out = LinkedHashMap<String, Long>(block.length())
        val keys = block.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Zero terms are dropped; the rest are clamped to ±15s.
            val value = block.optLong(key, 0L)
            if (value != 0L) out[key] = value.coerceIn(-15_000L, 15_000L)
        }
        return out
    }
}
