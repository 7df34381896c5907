/*
 * Click handler that hides the keyboard before handing its bound track to the track callback.
 */
package com.fentafen.presentation.search

import com.fentafen.domain.model.Track

internal class TrackClickAction(private val dismissKeyboard: () -> Unit, private val onTrackClick: (Track) -> Unit, private val track: Track): () -> Unit {
    override fun invoke() {
        dismissKeyboard()
        onTrackClick(track)
    }
}
