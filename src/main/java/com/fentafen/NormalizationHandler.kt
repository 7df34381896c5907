/*
 * Returns a bound reference to setNormalization, so callers toggle normalization with a Boolean.
 */
package com.fentafen

import com.fentafen.core.audio.AudioFxManager

internal fun normalizationHandler(audioFxManager: AudioFxManager): (Boolean) -> Unit {
    return audioFxManager::setNormalization
}
