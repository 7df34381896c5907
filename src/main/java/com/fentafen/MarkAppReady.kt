/*
 * Sets the shared BooleanRef ready flag to true; nothing here clears it.
 */
package com.fentafen

import kotlin.jvm.internal.Ref.BooleanRef

internal fun markAppReady(isAppReady: BooleanRef) {
    isAppReady.element = true
}
