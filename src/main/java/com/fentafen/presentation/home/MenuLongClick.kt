/*
 * Binds a track to an optional long-click callback; if the callback is null, invoking does
 * nothing.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal class MenuLongClick(
    private val onTrackLongClick: ((Track) -> Unit)?,
    private val track: Track
) : () -> Unit {
    override fun invoke() {
        onTrackLongClick?.invoke(track)
    }
}
