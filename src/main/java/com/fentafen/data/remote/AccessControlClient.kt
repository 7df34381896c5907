/*
 * Registers an email and username with an access server and turns the reply into an
 * AccessDecision. register sends one JSON payload to every candidate host at once and keeps the
 * first reply that is not Unavailable, cancelling the rest. attempt wraps OkHttp's callback API as
 * a suspending call, and readDecision maps status code and JSON fields to a decision.
 */
package com.fentafen.data.remote

import com.fentafen.core.ApiConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class AccessControlClient(
    okHttpClient: OkHttpClient,
    private val baseUrl: String = "https://api.service.example",
) {
    /**
     * newBuilder keeps the given client's connection pool and dispatcher; callTimeout bounds each
     * whole attempt, body read included, at 8 seconds.
     */
    private val client = okHttpClient.newBuilder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .build()

    suspend fun register(email: String, username: String): AccessDecision {
        val payload = JSONObject()
            .put("email", email.trim())
            .put("username", username.trim())
            .put("appVersionCode", 1001)
            .toString()

        val candidates = (listOf(baseUrl) + ApiConfig.candidates())
            .map { it.trimEnd('/') }
            .distinct()

        return coroutineScope {
            // All hosts are tried in parallel; the first answer that is not Unavailable wins.
            val winner = Channel<AccessDecision>(capacity = Channel.UNLIMITED)
            val jobs = candidates.map { host ->
                launch {
                    // Each job sends one result unless cancelled first; the unlimited buffer means
                    // a sender never suspends once the loop stops reading.
                    winner.trySend(attempt(host, payload))
                }
            }

            var fallback: AccessDecision.Unavailable? = null
            var decision: AccessDecision? = null
            // Receiving once per host means the loop never waits for a result that cannot come; if
            // all hosts are Unavailable, fallback holds the last one.
            for (index in candidates.indices) {
                when (val result = winner.receive()) {
                    is AccessDecision.Unavailable -> fallback = result
                    else -> {
                        decision = result
                        break
                    }
                }
            }
            // Cancelling also aborts the OkHttp calls via invokeOnCancellation; otherwise
            // coroutineScope would wait for every slow host before returning.
            jobs.forEach { it.cancel() }
            decision ?: fallback ?: AccessDecision.Unavailable(
                "We couldn't reach the access server. Check your connection and try again.",
            )
        }
    }

    private suspend fun attempt(host: String, payload: String): AccessDecision =
        suspendCancellableCoroutine { continuation ->
            val request = Request.Builder()
                .url("$host/api/access/register")
                .post(payload.toRequestBody(JSON_MEDIA_TYPE))
                .header("Accept", "application/json")
                .header("User-Agent", "FentaFen-Android/1.0.0")
                .build()
            val call = client.newCall(request)
            // Cancelling the coroutine aborts the network call instead of leaving it running.
            continuation.invokeOnCancellation { runCatching { call.cancel() } }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (continuation.isActive) {
                        continuation.resume(
                            AccessDecision.Unavailable(
                                "We couldn't reach the access server. Check your connection and try again.",
                            ),
                        )
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read and closed before the isActive check, so a response that
                    // arrives after cancellation is still released. A body that breaks off while
                    // it is read counts as a failed call.
                    val decision = try {
                        response.use { readDecision(it) }
                    } catch (e: IOException) {
                        return onFailure(call, e)
                    }
                    if (continuation.isActive) {
                        continuation.resume(decision)
                    }
                }
            })
        }

    private fun readDecision(response: Response): AccessDecision {
        // A missing or non-JSON body leaves json null, which the checks below treat as neither
        // banned nor allowed.
        val raw = response.body?.string().orEmpty()
        val json = runCatching { JSONObject(raw) }.getOrNull()
        // Only a 403 with banned set to true becomes Banned; a plain 403 falls through to
        // Unavailable.
        if (response.code == 403 && json?.optBoolean("banned", false) == true) {
            return AccessDecision.Banned(
                message = json.optString(
                    "message",
                    "You have been banned from using this app. Kindly contact the owner.",
                ),
                email = json.optString("email").trim(),
                bannedAt = json.optString("bannedAt").trim(),
                supportUrl = json.optString("supportUrl").trim(),
            )
        }
        // A 2xx reply still needs allowed: true; a 503 with no body gives the "having a moment"
        // message.
        if (!response.isSuccessful || json?.optBoolean("allowed", false) != true) {
            return AccessDecision.Unavailable(
                json?.optString("error")?.trim().orEmpty().ifBlank {
                    if (response.code in 500..599) {
                        "The access server is having a moment. Please try again."
                    } else {
                        "We couldn't verify access right now. Please try again."
                    }
                },
            )
        }
        // Here json is non-null; a blank userId still yields Allowed but leaves the host
        // unremembered.
        val userId = json.optString("userId")
        if (userId.isNotBlank()) {
            ApiConfig.remember(response.request.url.toString().substringBefore("/api/access/register"))
        }
        return AccessDecision.Allowed(
            userId = userId,
            isReturning = json.optBoolean("isReturning", false),
            loginCount = json.optInt("loginCount", 1),
        )
    }

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
