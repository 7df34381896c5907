/*
 * Draws the small close icon for removing a track from the queue, with an accessibility
 * description that names the track.
 */
package com.fentafen.presentation.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fentafen.domain.model.Track

internal class RemoveFromQueueIcon(
    private val song: Track,
) {
    @Composable
    fun Content() {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Remove ${song.title} from queue",
            modifier = Modifier.size(18.dp),
        )
    }
}
