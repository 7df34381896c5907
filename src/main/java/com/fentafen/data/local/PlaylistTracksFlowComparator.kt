/*
 * Sorts playlist track entities by position, smallest first; equal positions compare as zero.
 */
package com.fentafen.data.local

import com.fentafen.data.local.db.PlaylistTrackEntity

internal class PlaylistTracksFlowComparator : Comparator<PlaylistTrackEntity> {
    override fun compare(a: PlaylistTrackEntity, b: PlaylistTrackEntity): Int =
        compareValues(a.position, b.position)
}
