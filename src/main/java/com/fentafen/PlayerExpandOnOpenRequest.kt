/*
 * Expands the player once any open-player request has been counted.
 */
package com.fentafen

import androidx.compose.runtime.MutableState

internal fun MainActivity.playerExpandOnOpenRequest(isPlayerExpanded: MutableState<Boolean>) {
    if (openPlayerRequestVersion > 0) {
        isPlayerExpanded.value = true
    }
}
