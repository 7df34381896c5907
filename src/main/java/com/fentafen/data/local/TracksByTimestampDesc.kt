/*
 * Sorts tracks newest first by timestamp, because the arguments are swapped.
 */
package com.fentafen.data.local

import com.fentafen.data.local.db.TrackEntity

class TracksByTimestampDesc : Comparator<TrackEntity> {
    override fun compare(a: TrackEntity, b: TrackEntity) =
        compareValues(b.timestamp, a.timestamp)
}
