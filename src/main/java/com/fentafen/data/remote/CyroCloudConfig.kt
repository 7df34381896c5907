/*
 * Holds the app-wide remote configuration, which covers maintenance mode, forced updates,
 * announcements and the audio server mode, and publishes it through configState. init shows the
 * last cached snapshot, then loops in the background: it fetches the config document from each
 * host in turn and refreshes lyric timing. Each fetched or cached document passes through
 * sanitizeConfig before it reaches the state. Announcement fields have a separate writer: a
 * long-poll watch or a one-shot fetch feeds applyAnnouncement. Config refreshes keep whatever
 * announcement is already shown, so each writer owns its own set of fields in the shared state.
 */
package com.fentafen.data.remote

import android.content.Context
import android.net.Uri
import android.util.Log
import com.fentafen.BuildConfig
import com.fentafen.core.ApiConfig
import com.fentafen.core.BroadcastNotifier
import com.fentafen.data.local.cachePreferences
import com.fentafen.data.lyrics.GlobalLyricTiming
import com.google.gson.Gson
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * A singleton, so the state flow, the jobs and the active long-poll call are shared by every
 * caller in the process.
 */
object CyroCloudConfig {
    private const val PREFS_NAME = "fentafen_cloud_config"
    private const val PROFILE_PREFS = "fentafen_user_profile"
    private const val KEY_CONFIG_JSON = "cached_cloud_config"
    private const val KEY_CONFIG_FETCHED_AT = "cached_cloud_config_fetched_at"
    /**
     * A cached snapshot may enforce maintenance or force-update locks only if it is at most 24
     * hours old (86,400,000 ms).
     */
    private const val LOCK_CACHE_MAX_AGE_MS = 24L * 60L * 60L * 1000L
    /**
     * The background loop refetches every 3 minutes.
     */
    private const val CONFIG_REFRESH_INTERVAL_MS = 180_000L
    /**
     * Bodies above this many bytes (64 KiB for config, 32 KiB for announcements) are rejected
     * rather than parsed.
     */
    private const val MAX_CONFIG_BYTES = 64 * 1024
    private const val MAX_ANNOUNCEMENT_BYTES = 32 * 1024

    // API candidates first, then the fixed fallback hosts.
    private val CLOUD_CONFIG_URLS = (
        ApiConfig.candidates() +
            listOf("https://api.streamapp.example", "https://mirror.streamapp.example")
        )
        .distinct()
        .map { "$it/api/app-config" }

    /**
     * Matched exactly against the lowercased URL host, so a subdomain not in this set, such as one
     * more level under api.streamapp.example, is rejected.
     */
    private val TRUSTED_HOSTS = setOf(
        "streamapp.example",
        "www.streamapp.example",
        "api.streamapp.example",
        "mirror.streamapp.example",
        "github.com",
        "objects.githubusercontent.com",
        "raw.githubusercontent.com"
    )

    private val gson = Gson()

    /**
     * Starts from the CloudAppConfig defaults until the cache or the network supplies a value.
     */
    private val _configState = MutableStateFlow(CloudAppConfig())
    val configState: StateFlow<CloudAppConfig> = _configState.asStateFlow()
    /**
     * SupervisorJob keeps a failure in one launched loop from cancelling the other, and the IO
     * dispatcher fits the blocking OkHttp execute calls.
     */
    private val managerScope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + Dispatchers.IO
    )
    private var syncJob: kotlinx.coroutines.Job? = null
    private var watchJob: kotlinx.coroutines.Job? = null
    /**
     * Written on the watch coroutine and read by stopAnnouncementWatch on another thread, so the
     * pending blocking call can be cancelled directly; cancelling the coroutine alone does not
     * stop execute().
     */
    @Volatile
    private var activeWaitCall: okhttp3.Call? = null

    @Throws(IOException::class)
    private fun readUtf8Limited(body: ResponseBody, maxBytes: Int): String? {
        // contentLength() is -1 when the length is unknown, so this pre-check only rejects bodies
        // that declare an oversized length.
        if (body.contentLength() > maxBytes) return null
        val source = body.source()
        // request(n) returns true once the source has buffered at least n bytes. With maxBytes
        // 65536, a 70,000-byte body satisfies request(65537) and yields null, while a 65,536-byte
        // body fails it and is read in full.
        if (source.request(maxBytes.toLong() + 1L)) return null
        return source.readUtf8()
    }

    /**
     * Only https URLs whose exact host is in TRUSTED_HOSTS pass. An empty string, an unparsable
     * value or any exception gives false.
     */
    private fun isTrustedHttpsUrl(value: String): Boolean = runCatching {
        val uri = Uri.parse(value.trim().take(2_048))
        uri.scheme.equals("https", ignoreCase = true) &&
            uri.host?.lowercase()?.let { it in TRUSTED_HOSTS } == true
    }.getOrDefault(false)

    /**
     * Clamps every field to a length limit and substitutes defaults for blank or unknown values.
     * With allowRemoteLocks false, maintenance and force update are switched off, whatever the
     * document says.
     */
    private fun sanitizeConfig(loaded: CloudAppConfig, allowRemoteLocks: Boolean): CloudAppConfig {
        val trustedUpdateUrl = loaded.updateUrl.orEmpty().take(2_048).let { it.takeIf { v -> isTrustedHttpsUrl(v) }.orEmpty() }
        // A force-update barrier requires a trusted update URL.
        val forceUpdate = allowRemoteLocks && loaded.isForceUpdate &&
            trustedUpdateUrl.isNotBlank()
        val announcementImage = loaded.announcementImageUrl.orEmpty().take(2_048)
            .let { if (isTrustedHttpsUrl(it)) it else "" }
        val announcementButton = loaded.announcementButtonUrl.orEmpty().take(2_048)
            .let { if (isTrustedHttpsUrl(it)) it else "" }
        val announcementText = loaded.announcementText.orEmpty().take(2_000)
        // An announcement counts as active only if it has text or a trusted image. A flag with
        // neither is dropped.
        val announcementActive = loaded.announcementActive &&
            (announcementText.isNotBlank() || announcementImage.isNotBlank())
        // Values outside the allowed sets fall back to defaults: buttonAction becomes CLOSE_APP
        // and audioServerMode becomes AUTO_BALANCED.
        return loaded.copy(
            isMaintenanceMode = allowRemoteLocks && loaded.isMaintenanceMode,
            maintenanceTitle = loaded.maintenanceTitle.orEmpty().ifBlank { "FentaFen Under Maintenance" }.take(120),
            maintenanceMessage = loaded.maintenanceMessage.orEmpty().take(1_000),
            buttonAction = loaded.buttonAction.orEmpty()
                .takeIf { it == "CLOSE_APP" || it == "UPDATE_LINK" }
                ?: "CLOSE_APP",
            buttonText = loaded.buttonText.orEmpty().ifBlank { "Close App" }.take(80),
            minRequiredVersion = loaded.minRequiredVersion.orEmpty().take(32),
            latestVersion = loaded.latestVersion.orEmpty().ifBlank { "1.0.0" }.take(32),
            isForceUpdate = forceUpdate,
            updateTitle = loaded.updateTitle.orEmpty().ifBlank { "Major Update Required" }.take(120),
            updateChangelog = loaded.updateChangelog.orEmpty().take(4_000),
            updateUrl = trustedUpdateUrl,
            announcementActive = announcementActive,
            announcementText = announcementText,
            announcementId = loaded.announcementId.orEmpty().take(120),
            announcementImageUrl = announcementImage,
            announcementButtonText = loaded.announcementButtonText.orEmpty().take(80),
            announcementButtonUrl = announcementButton,
            audioServerMode = loaded.audioServerMode.orEmpty()
                .takeIf { it == "AUTO_BALANCED" || it == "SAAVN_PRIORITY" || it == "YOUTUBE_PRIORITY" }
                ?: "AUTO_BALANCED"
        )
    }

    /**
     * Drops any suffix after the first dash, so "2.3.1-beta" gives "2.3.1".
     */
    fun getInstalledAppVersion(): String {
        return try {
            BuildConfig.VERSION_NAME.split("-")[0].trim()
        } catch (e: Exception) {
            "1.0.0"
        }
    }

    // Split both version strings on dots, parsing each part
    fun isVersionLower(currentVersion: String, targetVersion: String): Boolean {
        // Missing trailing parts count as 0 and non-numeric parts are dropped. For "1.2" against
        // "1.2.1", index 2 compares 0 < 1 and returns true. Equal versions return false.
        val v1Parts = currentVersion.split("-")[0].trim().split(".").mapNotNull { it.toIntOrNull() }
        val v2Parts = targetVersion.split("-")[0].trim().split(".").mapNotNull { it.toIntOrNull() }
        
        val maxLength = maxOf(v1Parts.size, v2Parts.size)
        
        for (i in 0 until maxLength) {
            val num1 = v1Parts.getOrNull(i) ?: 0
            val num2 = v2Parts.getOrNull(i) ?: 0
            
            if (num1 < num2) return true
            if (num1 > num2) return false
        }
        return false
    }

    /**
     * All three must hold: force update set in the sanitized config, updateMode "required" in
     * RemoteConfigStore, and an installed version below minRequiredVersion.
     */
    fun isUpdateBarrierActive(config: CloudAppConfig): Boolean {
        if (!config.isForceUpdate) return false
        if (RemoteConfigStore.config.updateMode != "required") return false
        return isVersionLower(getInstalledAppVersion(), config.minRequiredVersion)
    }

    /**
     * Runs the config fetch and then the one-shot announcement read in sequence on the caller's
     * coroutine. It also records the application context that the announcement watch needs.
     */
    suspend fun refreshNow(context: Context, client: OkHttpClient) {
        val appCtx = context.applicationContext
        appContext = appCtx
        val prefs = appCtx.cachePreferences(PREFS_NAME, Context.MODE_PRIVATE)
        fetchRemoteConfig(prefs, client)
        fetchAnnouncementOnce(appCtx, client)
    }

    fun init(context: Context, okHttpClient: OkHttpClient) {
        // Render the last cached snapshot before any network call.
        appContext = context.applicationContext
        RemoteConfigStore.init(context)
        GlobalLyricTiming.init(context)
        val prefs = context.cachePreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadCachedConfig(prefs)

        // Cancelling the previous loop keeps repeated init calls from stacking parallel refresh
        // loops.
        syncJob?.cancel()
        // Each step has its own try, so a failed config fetch still lets the lyric timing refresh
        // run.
        syncJob = managerScope.launch {
            while (isActive) {
                try {
                    fetchRemoteConfig(prefs, okHttpClient)
                } catch (e: Throwable) {
                    Log.w("CyroCloudConfig", "Config refresh failed", e)
                }
                try {
                    appContext?.let { GlobalLyricTiming.refresh(it, okHttpClient) }
                } catch (e: Throwable) {
                    Log.w("CyroCloudConfig", "Lyric timing refresh failed", e)
                }
                delay(CONFIG_REFRESH_INTERVAL_MS)
            }
        }
    }

    /**
     * A missing or blank cache leaves the defaults in place. A corrupt JSON document is logged and
     * ignored.
     */
    private fun loadCachedConfig(prefs: android.content.SharedPreferences) {
        val json = prefs.getString(KEY_CONFIG_JSON, null)
        if (json.isNullOrBlank()) return
        try {
            val cached = gson.fromJson(json, CloudAppConfig::class.java) ?: return
            // A missing timestamp reads as 0, which makes the age huge and disables the locks. A
            // negative age, from a clock set backwards, disables them too. Example: a snapshot
            // fetched 30 hours ago still shows its announcement, but it cannot block the app.
            val cacheAgeMs = System.currentTimeMillis() - prefs.getLong(KEY_CONFIG_FETCHED_AT, 0L)
            _configState.value = sanitizeConfig(
                cached,
                allowRemoteLocks = cacheAgeMs in 0L..LOCK_CACHE_MAX_AGE_MS
            )
        } catch (e: Exception) {
            Log.w("CyroCloudConfig", "Ignoring invalid cached configuration", e)
        }
    }

    private suspend fun fetchRemoteConfig(prefs: android.content.SharedPreferences, client: OkHttpClient) {
        // Hosts are tried in order. The first one whose response is applied ends the loop, and an
        // HTTP failure, a non-object body or an exception moves on to the next host.
        for (configUrl in CLOUD_CONFIG_URLS) {
        try {
            val request = Request.Builder()
                .url(configUrl)
                .addHeader("Accept", "application/json")
                .addHeader("Cache-Control", "no-cache")
                .build()
            // The use block evaluates to true only after the config has been applied and
            // persisted.
            val body = client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use false
                // Bodies larger than MAX_CONFIG_BYTES, or with no body at all, count as a failure
                // for this host.
                val text = response.body?.let { readUtf8Limited(it, MAX_CONFIG_BYTES) } ?: return@use false
                if (text.isBlank() || !text.trimStart().startsWith("{")) return@use false
                // Apply the remote config block from the same fetched document,
                // then the gate fields below.
                runCatching { RemoteConfigStore.applyFromAppConfig(JSONObject(text)) }
                    .onFailure { Log.w("RemoteConfig", "Invalid remote block", it) }
                // Gson may return null for literal JSON null, so that case falls through to the
                // next host too.
                val newConfig = gson.fromJson(text, CloudAppConfig::class.java) ?: return@use false
                val sanitized = sanitizeConfig(newConfig, allowRemoteLocks = true)
                // Preserve any announcement state that was already discovered so
                // a config refresh cannot clear it; update() retries if an announcement lands
                // meanwhile.
                _configState.update { shown -> sanitized.copy(
                    announcementActive = shown.announcementActive,
                    announcementText = shown.announcementText,
                    announcementId = shown.announcementId,
                    announcementImageUrl = shown.announcementImageUrl,
                    announcementButtonText = shown.announcementButtonText,
                    announcementButtonUrl = shown.announcementButtonUrl,
                    announcementExpiresAt = shown.announcementExpiresAt
                ) }
                // Persists the fully sanitized remote document, including its own announcement
                // fields, together with the fetch time used by loadCachedConfig.
                prefs.edit()
                    .putString(KEY_CONFIG_JSON, gson.toJson(sanitized))
                    .putLong(KEY_CONFIG_FETCHED_AT, System.currentTimeMillis())
                    .apply()
                true
            }
            // Returns after the first host that succeeds. If every host fails, the current state
            // and cache stay unchanged.
            if (body) return
        } catch (e: Exception) {
            Log.w("CyroCloudConfig", "Config endpoint failed: $configUrl", e)
            // continue to the next host/path
        }
        }
    }

    /**
     * Keys in the profile preferences that identify the user for announcement requests.
     */
    private const val KEY_PROFILE_USER_ID = "access_user_id"
    private const val KEY_PROFILE_EMAIL = "google_email"

    /**
     * Set by init or refreshNow. The announcement watch idles until it is non-null.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * Calling it while a watch is active does nothing. With no user id and no email, it rechecks
     * every 15 seconds without touching the network.
     */
    fun startAnnouncementWatch(client: OkHttpClient) {
        if (watchJob?.isActive == true) return
        watchJob = managerScope.launch {
            while (isActive) {
                val context = appContext
                val identity = context?.let(::announcementIdentity)
                if (identity == null || (identity.first.isBlank() && identity.second.isBlank())) {
                    delay(15_000L)
                    continue
                }
                try {
                    holdAnnouncement(client)
                } catch (e: Throwable) {
                    Log.w("CyroCloudConfig", "Announcement wait failed", e)
                }
                // Brief pause before reconnecting.
                delay(1_500L)
            }
        }
    }

    /**
     * Cancels the job, then the in-flight call, so a blocked long-poll returns at once instead of
     * running until its timeout.
     */
    fun stopAnnouncementWatch() {
        watchJob?.cancel()
        watchJob = null
        runCatching { activeWaitCall?.cancel() }
        activeWaitCall = null
    }

    /**
     * One long-poll per candidate host: the server may hold the request open
     * for up to the requested timeout before answering.
     */
    private suspend fun holdAnnouncement(client: OkHttpClient) {
        // Identity is read again on each round, so a sign-in or sign-out takes effect on the next
        // poll.
        val context = appContext ?: return
        val (userId, email) = announcementIdentity(context)
        if (userId.isBlank() && email.isBlank()) return
        // The id of the announcement currently shown is passed as the id query parameter.
        val knownId = _configState.value.announcementId
        // Call timeout above the requested 25 s hold.
        val fast = client.newBuilder()
            .connectTimeout(6, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(40, java.util.concurrent.TimeUnit.SECONDS)
            .callTimeout(45, java.util.concurrent.TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
        // The first host that returns a usable object is applied and ends the round. Failures fall
        // through to the next candidate.
        for (baseUrl in ApiConfig.candidates()) {
            val url = Uri.parse("$baseUrl/api/announcement/wait").buildUpon()
                .appendQueryParameter("userId", userId)
                .appendQueryParameter("email", email)
                .appendQueryParameter("id", knownId)
                .appendQueryParameter("timeout", "25000")
                .build()
                .toString()
            val request = Request.Builder()
                .url(url)
                .addHeader("Accept", "application/json")
                .addHeader("Cache-Control", "no-cache")
                .build()
            val call = fast.newCall(request)
            // Published before execute so stopAnnouncementWatch can cancel this exact call.
            activeWaitCall = call
            try {
                val body = readAnnouncement(call, baseUrl)
                if (body != null) {
                    applyAnnouncement(context, body, client)
                    return
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                // A cancelled call surfaces here as an IOException. If the coroutine was
                // cancelled, this rethrows as cancellation, so the remaining hosts are not tried.
                coroutineContext.ensureActive()
                Log.w("CyroCloudConfig", "Announcement wait failed on $baseUrl", e)
            } finally {
                // Identity comparison keeps this from clearing a newer call that has already
                // replaced this one.
                if (activeWaitCall === call) activeWaitCall = null
            }
        }
    }

    /** Short one-shot read without the long-poll lifecycle. */
    private suspend fun fetchAnnouncementOnce(context: Context, client: OkHttpClient) {
        // Without a user id or an email there is nothing to ask for, so no request is made.
        val (userId, email) = announcementIdentity(context)
        if (userId.isBlank() && email.isBlank()) return
        // Shorter timeouts than the long-poll, since the server is not expected to hold this
        // request.
        val fast = client.newBuilder()
            .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(8, java.util.concurrent.TimeUnit.SECONDS)
            .callTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
        for (baseUrl in ApiConfig.candidates()) {
            val url = Uri.parse("$baseUrl/api/announcement").buildUpon()
                .appendQueryParameter("userId", userId)
                .appendQueryParameter("email", email)
                .build()
                .toString()
            val request = Request.Builder()
                .url(url)
                .addHeader("Accept", "application/json")
                .addHeader("Cache-Control", "no-cache")
                .build()
            try {
                val body = readAnnouncement(fast.newCall(request), baseUrl)
                if (body != null) {
                    applyAnnouncement(context, body, client)
                    return
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("CyroCloudConfig", "Announcement fetch failed on $baseUrl", e)
            }
        }
    }

    /**
     * Returns null for an HTTP error, an empty or oversized body, or text that does not start with
     * an object. A malformed object throws JSONException, which the callers catch per host.
     */
    private fun readAnnouncement(call: okhttp3.Call, baseUrl: String): JSONObject? =
        call.execute().use { response ->
            if (!response.isSuccessful) return@use null
            val text = response.body?.let { readUtf8Limited(it, MAX_ANNOUNCEMENT_BYTES) }.orEmpty()
            if (text.isBlank() || !text.trimStart().startsWith("{")) return@use null
            // The host is remembered as soon as the body looks like an object, before it is
            // parsed.
            ApiConfig.remember(baseUrl)
            JSONObject(text)
        }

    private fun announcementIdentity(context: Context): Pair<String, String> {
        // Reads plain SharedPreferences rather than cachePreferences. Missing values become empty
        // strings.
        val prefs = context.getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE)
        val userId = prefs.getString(KEY_PROFILE_USER_ID, "").orEmpty().trim()
        val email = prefs.getString(KEY_PROFILE_EMAIL, "").orEmpty().trim()
        return userId to email
    }

    /**
     * Runs the same URL and length checks as sanitizeConfig, but on the raw JSON, and changes only
     * the announcement fields.
     */
    private suspend fun applyAnnouncement(context: Context, body: JSONObject, client: OkHttpClient) {
        val announcementImage = body.optString("announcementImageUrl").trim().take(2_048)
            .let { if (isTrustedHttpsUrl(it)) it else "" }
        val announcementButton = body.optString("announcementButtonUrl").trim().take(2_048)
            .let { if (isTrustedHttpsUrl(it)) it else "" }
        val announcementText = body.optString("announcementText").take(2_000)
        val active = body.optBoolean("announcementActive", false) &&
            (announcementText.isNotBlank() || announcementImage.isNotBlank())
        // An inactive response clears every announcement field, so stale text or URLs never
        // outlive the flag. update() retries if a config refresh lands meanwhile.
        val next = _configState.updateAndGet { previous -> previous.copy(
            announcementActive = active,
            announcementText = if (active) announcementText else "",
            announcementId = if (active) body.optString("announcementId").take(120) else "",
            announcementImageUrl = if (active) announcementImage else "",
            announcementButtonText = if (active) body.optString("announcementButtonText").take(80) else "",
            announcementButtonUrl = if (active) announcementButton else "",
            announcementExpiresAt = if (active) body.optString("announcementExpiresAt").take(64) else ""
        ) }
        // Gets the state that was just written. Any failure in the notification is swallowed, so
        // the announcement stays applied.
        runCatching { BroadcastNotifier.notifyIfNew(context, next, client) }
    }

}
