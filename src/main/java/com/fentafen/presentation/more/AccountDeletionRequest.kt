/*
 * Sends a deletion request, built from the stored profile, to each candidate server in turn until
 * one confirms it.
 */
package com.fentafen.presentation.more

import android.util.Log
import com.fentafen.FentaFenApplication
import com.fentafen.core.ApiConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Asks the app's server to delete the signed-in account, with the optional [reason]. True once a
 * host has accepted the request; false when no host did.
 */
internal suspend fun requestAccountDeletion(okHttpClient: OkHttpClient, reason: String): Boolean =
    withContext(Dispatchers.IO) {
        val profile = FentaFenApplication.dependencies.userProfileManager
        // The body is built once and posted to every host tried; the reason is trimmed and cut to
        // 1,000 characters.
        val payload = JSONObject()
            .put("userId", profile.accessUserId)
            .put("email", profile.effectiveEmail)
            .put("reason", reason.trim().take(1_000))
            .toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        // any stops at the first host that returns true; later hosts are not called.
        ApiConfig.candidates().any { base ->
            runCatching {
                val request = Request.Builder()
                    .url("$base/api/account/deletion-request")
                    .post(payload)
                    .header("Accept", "application/json")
                    .build()
                // Success needs a 2xx status and a JSON body with "requested": true. A non-JSON
                // body or a network error is logged, counts as false and moves on to the next
                // host.
                okHttpClient.newCall(request).execute().use { response ->
                    response.isSuccessful &&
                        JSONObject(response.body?.string().orEmpty()).optBoolean("requested", false)
                }
            }.onFailure { Log.w("MoreScreen", "Account deletion request failed on $base", it) }
                .getOrDefault(false)
        }
    }
