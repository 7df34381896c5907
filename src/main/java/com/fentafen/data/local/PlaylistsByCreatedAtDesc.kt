/*
 * Sorts playlists newest first by createdAt, because the arguments are passed swapped.
 */
package com.fentafen.data.local

import com.fentafen.data.local.db.PlaylistEntity

class PlaylistsByCreatedAtDesc : Comparator<PlaylistEntity> {
    override fun compare(a: PlaylistEntity, b: PlaylistEntity) =
        compareValues(b.createdAt, a.createdAt)
}
