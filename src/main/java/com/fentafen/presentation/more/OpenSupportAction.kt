/*
 * Wraps the support-opening call as a no-argument action bound to a captured Context.
 */
package com.fentafen.presentation.more

import android.content.Context
import com.fentafen.presentation.credits.openSupport

internal class OpenSupportAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        openSupport(context)
    }
}
