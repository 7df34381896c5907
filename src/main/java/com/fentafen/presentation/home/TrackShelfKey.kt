/*
 * Exposes the rules' trackKey as a plain (Track) -> String? function value.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal class TrackShelfKey(
    private val rules: HomeContentRules
) : (Track) -> String? {
    override fun invoke(track: Track): String? = rules.trackKey(track)
}
