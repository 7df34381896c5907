/*
 * Holds one in-memory RemoteConfig that callers read through config, and mirrors the JSON keys
 * that produced it into private SharedPreferences. init must run first: it gets the preferences
 * through cachePreferences and replays the stored JSON onto defaults. applyJson and
 * applyFromAppConfig both merge a JSON object onto the current value through merge, then publish
 * the result and write the input keys over the stored JSON. Until init runs, prefs is null, so
 * updates and resets change only memory.
 */
package com.fentafen.data.remote

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.fentafen.data.local.cachePreferences
import java.util.Locale
import org.json.JSONObject

/**
 * Persists the most recently applied remote config so feature flags apply
 * synchronously on the next process start.
 */
object RemoteConfigStore {
    private const val TAG = "RemoteConfig"
    private const val PREFS_NAME = "fentafen_remote_config"
    private const val KEY_JSON = "remote_config_json"

    /**
     * Set once by init; every write goes through safe calls, so nothing is persisted before init.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Volatile so readers on other threads see the newest config; each update swaps in a new
     * object built by copy rather than changing fields.
     */
    @Volatile
    private var current: RemoteConfig = RemoteConfig()

    val config: RemoteConfig get() = current

    fun init(context: Context) {
        // A second call returns here, so the stored JSON is replayed only once and any later
        // context is ignored.
        if (prefs != null) return
        prefs = context.applicationContext.cachePreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // persist is false because these keys are already the stored string, and writing them back
        // would only rewrite it.
        prefs?.getString(KEY_JSON, null)?.let { applyJson(it, persist = false) }
    }

    fun applyJson(raw: String?, persist: Boolean = true) {
        if (raw.isNullOrBlank()) return
        // Malformed text makes JSONObject throw inside runCatching, so it is logged and both
        // current and the stored string stay as they were.
        runCatching { merge(current, JSONObject(raw)) }
            .onSuccess { updated ->
                current = updated
                // The raw input's keys are stored over the earlier ones, not the merged result, so
                // on restart they are merged again onto fresh defaults and clamped again.
                if (persist) prefs?.edit()?.putString(KEY_JSON, storedWith(JSONObject(raw)))?.apply()
            }
            .onFailure { error ->
                Log.w(TAG, "Ignoring invalid remote config", error)
            }
    }

    /**
     * A missing or non-object "remote" value returns without changing anything.
     */
    fun applyFromAppConfig(configJson: JSONObject) {
        // Only "remote" blocks are stored, each over the earlier ones, so a later init replays
        // what was merged here.
        val block = configJson.optJSONObject("remote") ?: return
        runCatching { merge(current, block) }
            .onSuccess { updated ->
                current = updated
                prefs?.edit()?.putString(KEY_JSON, storedWith(block))?.apply()
            }
            .onFailure { error ->
                Log.w(TAG, "Ignoring invalid embedded remote config", error)
            }
    }

    /**
     * The removed key means the next init replays nothing and starts from RemoteConfig().
     */
    fun resetToDefaults() {
        current = RemoteConfig()
        prefs?.edit()?.remove(KEY_JSON)?.apply()
    }

    /** The stored JSON with the keys of [block] written over it. */
    private fun storedWith(block: JSONObject): String {
        // With nothing stored it starts from an empty object; stored {"a":1,"b":2} with block
        // {"b":5} gives {"a":1,"b":5}, so keys absent from block survive.
        val stored = JSONObject(prefs?.getString(KEY_JSON, null) ?: "{}")
        block.keys().forEach { stored.put(it, block.get(it)) }
        return stored.toString()
    }

    /**
     * optInt falls back to default when the key is missing or not numeric, then clamps: with range
     * 100 to 5000, 50 becomes 100 and 9000 becomes 5000.
     */
    private fun mergeInt(json: JSONObject, key: String, default: Int, min: Int, max: Int): Int =
        json.optInt(key, default).coerceIn(min, max)

    /**
     * optBoolean takes a boolean or the strings "true" and "false"; any other value falls back to
     * default.
     */
    private fun mergeBool(json: JSONObject, key: String, default: Boolean): Boolean =
        if (json.has(key)) json.optBoolean(key, default) else default

    /**
     * Text is cut to maxLength first, so a value of only spaces becomes default.
     */
    private fun mergeText(json: JSONObject, key: String, default: String, maxLength: Int): String =
        json.optString(key, default).take(maxLength).ifBlank { default }

    /**
     * Each field falls back to its base value, so keys absent from json keep the current ones.
     * accentColor and seekBarColor are only trimmed, and updateMode is lowercased and kept only if
     * it is config, soft or required, so "Soft" becomes "soft" and "auto" keeps base.updateMode.
     */
    private fun merge(base: RemoteConfig, json: JSONObject): RemoteConfig {
        return base.copy(
            startBufferMs = mergeInt(json, "startBufferMs", base.startBufferMs, 100, 5000),
            rebufferMs = mergeInt(json, "rebufferMs", base.rebufferMs, 300, 15000),
            probeFreshMinutes = mergeInt(json, "probeFreshMinutes", base.probeFreshMinutes, 1, 720),
            fastDirectBudgetMs = mergeInt(json, "fastDirectBudgetMs", base.fastDirectBudgetMs, 1500, 12000),
            fastGeneralBudgetMs = mergeInt(json, "fastGeneralBudgetMs", base.fastGeneralBudgetMs, 1000, 10000),
            resumeLastSong = mergeBool(json, "resumeLastSong", base.resumeLastSong),
            resumeAutoPlay = mergeBool(json, "resumeAutoPlay", base.resumeAutoPlay),
            resumeMaxAgeHours = mergeInt(json, "resumeMaxAgeHours", base.resumeMaxAgeHours, 1, 720),
            preloadWindowSize = mergeInt(json, "preloadWindowSize", base.preloadWindowSize, 2, 8),
            sameSourceLyricsFirst = mergeBool(json, "sameSourceLyricsFirst", base.sameSourceLyricsFirst),
            musixmatchIdentityGate = mergeBool(json, "musixmatchIdentityGate", base.musixmatchIdentityGate),
            lyricsTranslation = mergeBool(json, "lyricsTranslation", base.lyricsTranslation),
            highResAudio = mergeBool(json, "highResAudio", base.highResAudio),
            tasteRadio = mergeBool(json, "tasteRadio", base.tasteRadio),
            otaEqualizer = mergeBool(json, "otaEqualizer", base.otaEqualizer),
            showEqualizerSettings = mergeBool(json, "showEqualizerSettings", base.showEqualizerSettings),
            showMusicRegionSetting = mergeBool(json, "showMusicRegionSetting", base.showMusicRegionSetting),
            showDownloadQuality = mergeBool(json, "showDownloadQuality", base.showDownloadQuality),
            showNormalizeVolume = mergeBool(json, "showNormalizeVolume", base.showNormalizeVolume),
            showSmartDataSaver = mergeBool(json, "showSmartDataSaver", base.showSmartDataSaver),
            showSponsorBlock = mergeBool(json, "showSponsorBlock", base.showSponsorBlock),
            showTrending = mergeBool(json, "showTrending", base.showTrending),
            showForYou = mergeBool(json, "showForYou", base.showForYou),
            showMoods = mergeBool(json, "showMoods", base.showMoods),
            accentColor = json.optString("accentColor", base.accentColor).trim(),
            seekBarColor = json.optString("seekBarColor", base.seekBarColor).trim(),
            lyricsEmptyText = mergeText(json, "lyricsEmptyText", base.lyricsEmptyText, 160),
            lyricsLoadingText = mergeText(json, "lyricsLoadingText", base.lyricsLoadingText, 80),
            lyricFixEmail = mergeText(json, "lyricFixEmail", base.lyricFixEmail, 120),
            updateMode = json.optString("updateMode", base.updateMode)
                .lowercase(Locale.ROOT)
                .takeIf { it == "config" || it == "soft" || it == "required" }
                ?: base.updateMode
        )
    }
}
