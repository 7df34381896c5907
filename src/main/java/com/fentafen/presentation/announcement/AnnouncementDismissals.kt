/*
 * Works out whether the user has already seen a cloud announcement. An id is derived from each
 * config and stored in private preferences, then read back later to compare with the current
 * announcement's id.
 */
package com.fentafen.presentation.announcement

import android.content.Context
import com.fentafen.data.local.cachePreferences
import com.fentafen.data.remote.CloudAppConfig

/** Tracks which cloud announcement snapshot the user last saw. */
object AnnouncementDismissals {
    private const val PREFS = "fentafen_announcements"
    private const val KEY_SEEN_ID = "last_seen_announcement_id"

    /**
     * Uses the server's announcementId when it is not blank. Otherwise it hashes the text, image
     * URL and button URL joined by '|' into hex, so editing any of them usually yields a new id.
     */
    fun stableId(config: CloudAppConfig): String =
        config.announcementId.ifBlank {
            val raw = buildString {
                append(config.announcementText)
                append('|').append(config.announcementImageUrl)
                append('|').append(config.announcementButtonUrl)
            }
            Integer.toHexString(raw.hashCode())
        }

    fun lastSeenId(context: Context): String =
        runCatching {
            context.cachePreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SEEN_ID, "").orEmpty()
        }.getOrDefault("")

    fun markSeen(context: Context, id: String) {
        // Blank ids are ignored, and stored ids are cut to 160 characters.
        if (id.isBlank()) return
        runCatching {
            context.cachePreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_SEEN_ID, id.take(160))
                .apply()
        }
    }
}
