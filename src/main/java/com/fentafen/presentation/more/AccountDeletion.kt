/*
 * Requests account deletion with the given reason and runs the sign-out callback only when that
 * request reports success.
 */
package com.fentafen.presentation.more

import okhttp3.OkHttpClient

internal suspend fun deleteAccountThenSignOut(
    reason: String,
    okHttpClient: OkHttpClient,
    onDeleteAccountSignedOut: () -> Unit
) {
    if (requestAccountDeletion(okHttpClient, reason)) {
        onDeleteAccountSignedOut()
    }
}
