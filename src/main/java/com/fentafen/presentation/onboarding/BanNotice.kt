/*
 * Holds a ban message plus an optional email, ban time and support link.
 */
package com.fentafen.presentation.onboarding

data class BanNotice(
    val message: String,
    val email: String = "",
    val bannedAt: String = "",
    val supportUrl: String = "",
)
