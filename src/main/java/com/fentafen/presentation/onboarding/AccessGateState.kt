/*
 * A sealed hierarchy of access-gate states (checking, needs login, allowed, banned), so a `when`
 * over it can cover every case.
 */
package com.fentafen.presentation.onboarding

sealed interface AccessGateState {
    data object Checking : AccessGateState
    data object NeedsLogin : AccessGateState
    data object Allowed : AccessGateState
    data class Banned(val notice: BanNotice) : AccessGateState
}
