/*
 * Sets the Compose animateIn flag to true, so readers of that state recompose.
 */
package com.fentafen

import androidx.compose.runtime.MutableState

internal fun setAnimateIn(animateIn: MutableState<Boolean>) {
    animateIn.value = true
}
