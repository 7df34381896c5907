/*
 * On tap, converts the captured show with PodcastService.toTrack and passes the resulting Track to
 * onTrackClick.
 */
package com.fentafen.presentation.explore

import com.fentafen.data.remote.PodcastService
import com.fentafen.data.remote.PodcastShow
import com.fentafen.domain.model.Track

internal class PodcastShowClickAction(
    private val onTrackClick: (Track) -> Unit,
    private val show: PodcastShow,
) : () -> Unit {
    override fun invoke() {
        onTrackClick(PodcastService.toTrack(show))
    }
}
