/*
 * A long-click callback for one track that does nothing if isLoading was true when it was built,
 * or if no handler was given.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal class RankedTrackLongClickAction(
    private val isLoading: Boolean,
    private val onTrackLongClick: ((Track) -> Unit)?,
    private val track: Track
) : () -> Unit {
    override fun invoke() {
        if (!isLoading) {
            onTrackLongClick?.invoke(track)
        }
    }
}
