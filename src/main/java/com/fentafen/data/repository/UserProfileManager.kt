/*
 * Keeps the user's profile, Google sign-in state, access verification and ban record in a private
 * SharedPreferences file, and every property reads or writes that file directly instead of caching
 * values. On first construction, the init block copies string and boolean keys from an older store
 * obtained through cachePreferences. It then sets a flag so the copy runs once. Sign-in and
 * onboarding are separate steps: isOnboarded needs both the onboarded flag from completeOnboarding
 * and the signed-in flag from signInWithGoogle. hasVerifiedAccess also needs an email, an access
 * user id and a verification time. Writes use apply, so later reads through the same prefs object
 * see them at once while the disk write happens in the background.
 */
package com.fentafen.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.fentafen.data.local.cachePreferences
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

class UserProfileManager(context: Context) {

    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences("fentafen_user_profile", Context.MODE_PRIVATE)
    /**
     * Read only by the init migration below.
     */
    private val legacyPrefs: SharedPreferences =
        appContext.cachePreferences("user_profile", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_NAME = "first_name"
        private const val KEY_COUNTRY = "country"
        private const val KEY_ONBOARDED = "onboarded"
        private const val KEY_BIO = "user_bio"
        private const val KEY_GOOGLE_SIGNED_IN = "google_signed_in"
        private const val KEY_GOOGLE_EMAIL = "google_email"
        private const val KEY_GOOGLE_PHOTO = "google_photo"
        private const val KEY_RETURNING_USER = "is_returning_user"
        private const val KEY_ACCESS_USER_ID = "access_user_id"
        private const val KEY_ACCESS_VERIFIED_AT = "access_verified_at"
        private const val KEY_MIGRATED = "profile_storage_migrated_v1"
        private const val KEY_BAN_EMAIL = "ban_email"
        private const val KEY_BAN_MESSAGE = "ban_message"
        private const val KEY_BAN_BANNED_AT = "ban_banned_at"
        private const val KEY_BAN_SUPPORT_URL = "ban_support_url"
    }

    init {
        // The flag makes the migration one-shot, so later edits in the new file are never
        // overwritten by stale legacy values.
        if (!prefs.getBoolean(KEY_MIGRATED, false)) {
            val editor = prefs.edit()
            // Only these keys are copied. The verification timestamp and ban fields are not, so
            // after migration hasVerifiedAccess stays false until markAccessVerified runs.
            listOf(KEY_NAME, KEY_COUNTRY, KEY_BIO, KEY_GOOGLE_EMAIL, KEY_GOOGLE_PHOTO, KEY_ACCESS_USER_ID).forEach { key ->
                if (legacyPrefs.contains(key)) editor.putString(key, legacyPrefs.getString(key, null))
            }
            listOf(KEY_ONBOARDED, KEY_GOOGLE_SIGNED_IN, KEY_RETURNING_USER).forEach { key ->
                if (legacyPrefs.contains(key)) editor.putBoolean(key, legacyPrefs.getBoolean(key, false))
            }
            // The flag is written in the same editor as the copied values, so both land together.
            editor.putBoolean(KEY_MIGRATED, true).apply()
        }
    }

    var firstName: String
        get() = prefs.getString(KEY_NAME, "") ?: ""
        set(value) { prefs.edit().putString(KEY_NAME, value.trim()).apply() }

    var country: String
        get() = prefs.getString(KEY_COUNTRY, "") ?: ""
        set(value) { prefs.edit().putString(KEY_COUNTRY, value.trim()).apply() }

    /**
     * Trims before comparing, so a stored "  Global " gives false; the "India" default written by
     * completeOnboarding counts as explicit.
     */
    val hasExplicitCountry: Boolean
        get() {
            val value = country.trim()
            return value.isNotBlank() &&
                value != "Global" &&
                value != "Global / Worldwide" &&
                value != "Unknown"
        }

    var isReturningUser: Boolean
        get() = prefs.getBoolean(KEY_RETURNING_USER, false)
        set(value) { prefs.edit().putBoolean(KEY_RETURNING_USER, value).apply() }

    /**
     * Same write as the isReturningUser setter, with true as the default.
     */
    fun markReturningUser(value: Boolean = true) {
        prefs.edit().putBoolean(KEY_RETURNING_USER, value).apply()
    }

    var isGoogleSignedIn: Boolean
        get() = prefs.getBoolean(KEY_GOOGLE_SIGNED_IN, false)
        set(value) { prefs.edit().putBoolean(KEY_GOOGLE_SIGNED_IN, value).apply() }

    var googleEmail: String
        get() = prefs.getString(KEY_GOOGLE_EMAIL, "") ?: ""
        set(value) { prefs.edit().putString(KEY_GOOGLE_EMAIL, value.trim()).apply() }

    var googlePhotoUrl: String?
        get() = prefs.getString(KEY_GOOGLE_PHOTO, null)
        set(value) { prefs.edit().putString(KEY_GOOGLE_PHOTO, value).apply() }

    /**
     * displayName and hasVerifiedAccess read the email through this property rather than
     * googleEmail directly.
     */
    val effectiveEmail: String get() = googleEmail

    var accessUserId: String
        get() = prefs.getString(KEY_ACCESS_USER_ID, "") ?: ""
        set(value) { prefs.edit().putString(KEY_ACCESS_USER_ID, value.trim()).apply() }

    /**
     * A value of 0 means never verified; signOut removes the key, which brings the getter back to
     * 0.
     */
    var accessVerifiedAt: Long
        get() = prefs.getLong(KEY_ACCESS_VERIFIED_AT, 0L)
        set(value) { prefs.edit().putLong(KEY_ACCESS_VERIFIED_AT, value).apply() }

    /**
     * True only when the user is onboarded with a Google account, has an access
     * user id and access was marked as verified.
     */
    val hasVerifiedAccess: Boolean
        get() = isOnboarded && effectiveEmail.isNotBlank() && accessUserId.isNotBlank() && accessVerifiedAt > 0L

    fun markAccessVerified() {
        // Wall-clock milliseconds; any positive value satisfies hasVerifiedAccess.
        accessVerifiedAt = System.currentTimeMillis()
    }

    var bannedEmail: String
        get() = prefs.getString(KEY_BAN_EMAIL, "") ?: ""
        private set(value) { prefs.edit().putString(KEY_BAN_EMAIL, value).apply() }

    var banMessage: String
        get() = prefs.getString(KEY_BAN_MESSAGE, "") ?: ""
        private set(value) { prefs.edit().putString(KEY_BAN_MESSAGE, value).apply() }

    var banBannedAt: String
        get() = prefs.getString(KEY_BAN_BANNED_AT, "") ?: ""
        private set(value) { prefs.edit().putString(KEY_BAN_BANNED_AT, value).apply() }

    var banSupportUrl: String
        get() = prefs.getString(KEY_BAN_SUPPORT_URL, "") ?: ""
        private set(value) { prefs.edit().putString(KEY_BAN_SUPPORT_URL, value).apply() }

    /**
     * Keyed on the email alone, so a ban recorded with a blank email reads as no ban even if a
     * message was stored.
     */
    val hasBanRecord: Boolean
        get() = bannedEmail.isNotBlank()

    /**
     * All four fields are trimmed and written in one editor, so readers never see a half-written
     * record.
     */
    fun recordBan(email: String, message: String, bannedAt: String, supportUrl: String) {
        prefs.edit()
            .putString(KEY_BAN_EMAIL, email.trim())
            .putString(KEY_BAN_MESSAGE, message.trim())
            .putString(KEY_BAN_BANNED_AT, bannedAt.trim())
            .putString(KEY_BAN_SUPPORT_URL, supportUrl.trim())
            .apply()
    }

    /**
     * signOut leaves these keys alone, so a ban record outlives sign-out.
     */
    fun clearBan() {
        prefs.edit()
            .remove(KEY_BAN_EMAIL)
            .remove(KEY_BAN_MESSAGE)
            .remove(KEY_BAN_BANNED_AT)
            .remove(KEY_BAN_SUPPORT_URL)
            .apply()
    }

    val isOnboarded: Boolean get() = prefs.getBoolean(KEY_ONBOARDED, false) && isGoogleSignedIn

    val displayName: String
        get() = firstName.ifBlank {
            val email = effectiveEmail
            if (email.isNotBlank()) {
                email.substringBefore("@").replaceFirstChar { it.uppercase() }
            } else {
                "Music Lover"
            }
        }

    fun signInWithGoogle(name: String, email: String, photoUrl: String? = null) {
        val currentName = firstName.trim()
        // The three literals are treated as placeholders and replaced. For example, a stored
        // "Listener" with a blank name and an email local part "pat" resolves to "pat", which is
        // not capitalised, unlike displayName.
        val usableCurrentName = currentName.isNotBlank() &&
            currentName != "Jordan" &&
            currentName != "Music Lover" &&
            currentName != "Listener"
        val resolvedName = when {
            usableCurrentName -> currentName
            name.trim().isNotBlank() -> name.trim()
            else -> email.substringBefore("@")
        }
        // The onboarded flag is not set here, so isOnboarded stays false until completeOnboarding
        // runs. A null photoUrl passed to putString removes the key.
        prefs.edit()
            .putBoolean(KEY_GOOGLE_SIGNED_IN, true)
            .putString(KEY_NAME, resolvedName)
            .putString(KEY_GOOGLE_EMAIL, email.trim())
            .putString(KEY_GOOGLE_PHOTO, photoUrl)
            .apply()
    }

    fun signOut() {
        // Failures from the Google client are swallowed, and the returned task is not awaited, so
        // the local state below is cleared either way.
        runCatching {
            GoogleSignIn.getClient(
                appContext,
                GoogleSignInOptions.DEFAULT_SIGN_IN,
            ).signOut()
        }
        // Country, bio, the returning-user flag and any ban record are kept.
        prefs.edit()
            .putBoolean(KEY_ONBOARDED, false)
            .putBoolean(KEY_GOOGLE_SIGNED_IN, false)
            .remove(KEY_NAME)
            .remove(KEY_GOOGLE_EMAIL)
            .remove(KEY_GOOGLE_PHOTO)
            .remove(KEY_ACCESS_USER_ID)
            .remove(KEY_ACCESS_VERIFIED_AT)
            .apply()
    }

    fun signOutGoogle() = signOut()

    fun completeOnboarding(name: String, country: String) {
        val currentName = firstName.trim()
        // Unlike signInWithGoogle, "Music Lover" is not a placeholder here, so a stored "Music
        // Lover" is kept.
        val usableCurrentName = currentName.isNotBlank() &&
            currentName != "Jordan" &&
            currentName != "Listener"
        val resolvedName = when {
            usableCurrentName -> currentName
            name.trim().isNotBlank() -> name.trim()
            else -> "Listener"
        }
        prefs.edit()
            .putString(KEY_NAME, resolvedName)
            .putString(KEY_COUNTRY, country.trim().ifBlank { "India" })
            .putBoolean(KEY_ONBOARDED, true)
            .putBoolean(KEY_RETURNING_USER, true)
            .apply()
    }

    var bio: String
        get() = prefs.getString(KEY_BIO, "Music Enthusiast") ?: ""
        set(value) { prefs.edit().putString(KEY_BIO, value.trim()).apply() }

    /**
     * A blank or whitespace name becomes "Listener"; the setter's second trim changes nothing.
     */
    fun updateName(name: String) { firstName = name.trim().ifBlank { "Listener" } }

    fun updateCountry(newCountry: String) {
        country = newCountry.trim().ifBlank { "India" }
        // Any country change also marks the user as returning.
        markReturningUser(true)
    }
}
