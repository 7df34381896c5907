/*
 * Sorts playlists by createdAt descending by swapping the arguments passed to compareValues.
 */
package com.fentafen.data.local

import com.fentafen.data.local.db.PlaylistEntity

/** Most recently created first. */
internal class PlaylistsComparator : Comparator<PlaylistEntity> {
    override fun compare(a: PlaylistEntity, b: PlaylistEntity): Int =
        compareValues(b.createdAt, a.createdAt)
}
