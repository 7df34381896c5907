/*
 * Receives each track list as a suspending function and stores its size in a Compose integer
 * state.
 */
package com.fentafen.presentation.profile

import androidx.compose.runtime.MutableIntState
import com.fentafen.domain.model.Track

internal class LikedCountUpdater(private val likedCount: MutableIntState) : suspend (List<Track>) -> Unit {
    override suspend fun invoke(value: List<Track>) {
        likedCount.intValue = value.size
    }
}
