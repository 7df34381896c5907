/*
 * Wraps an optional long-click callback as a no-argument function that does nothing while loading.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal class LoadingGuardedLongClick(
    private val isLoading: Boolean,
    private val onTrackLongClick: ((Track) -> Unit)?,
    private val track: Track
) : () -> Unit {
    override fun invoke() {
        if (!isLoading) onTrackLongClick?.invoke(track)
    }
}
