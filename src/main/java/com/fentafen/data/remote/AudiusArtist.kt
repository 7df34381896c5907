/*
 * Immutable artist profile record, where photoUrl and bio may be null and every other field is
 * required.
 */
package com.fentafen.data.remote

data class AudiusArtist(
    val id: String,
    val name: String,
    val handle: String,
    val photoUrl: String?,
    val followerCount: Int,
    val bio: String?
)
