package com.fentafen.data.local.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Separate indexes let queries filter by track id or sort by play time without scanning the whole
 * table.
 */
@Entity(
    tableName = TrackHistory.TABLE,
    indices = [Index(TrackHistory.COLUMN_TRACK_ID), Index(TrackHistory.COLUMN_PLAYED_AT)],
)
/**
 * Leaving playedAt unset stamps the entity with the wall-clock milliseconds at construction time.
 */
data class HistoryEntryEntity(
    @PrimaryKey(autoGenerate = true) val rowId: Long = 0,
    @ColumnInfo(name = TrackHistory.COLUMN_TRACK_ID) val trackId: String,
    @ColumnInfo(name = TrackHistory.COLUMN_TITLE) val title: String,
    @ColumnInfo(name = TrackHistory.COLUMN_ARTIST) val artist: String,
    @ColumnInfo(name = TrackHistory.COLUMN_ART_URL) val albumArtUrl: String?,
    @ColumnInfo(name = TrackHistory.COLUMN_DURATION_MS) val durationMs: Long,
    @ColumnInfo(name = TrackHistory.COLUMN_PLAYED_AT) val playedAt: Long = System.currentTimeMillis(),
)
