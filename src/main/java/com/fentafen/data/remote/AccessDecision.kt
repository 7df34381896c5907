/*
 * An access check's outcome: Allowed with user id and login count, Banned with ban details
 * defaulting to blank, or Unavailable with a message.
 */
package com.fentafen.data.remote

sealed interface AccessDecision {
    data class Allowed(
        val userId: String,
        val isReturning: Boolean,
        val loginCount: Int,
    ) : AccessDecision

    data class Banned(
        val message: String,
        val email: String = "",
        val bannedAt: String = "",
        val supportUrl: String = "",
    ) : AccessDecision

    data class Unavailable(
        val message: String,
    ) : AccessDecision
}
