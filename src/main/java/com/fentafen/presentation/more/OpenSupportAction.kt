package com.fentafen.presentation.more

import android.content.Context

/**
 * No-argument callback so a click handler can open support with this context.
 */
private class OpenSupportAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        openSupport(context)
    }
}
