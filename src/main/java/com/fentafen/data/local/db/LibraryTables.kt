package com.fentafen.data.local.db

/** Table and column names read by the Room annotations of the library entities and DAOs. */
object Playlists {
    const val TABLE = "playlists"
    const val COLUMN_ID = "id"
    const val COLUMN_NAME = "name"
    const val COLUMN_CREATED_AT = "created_at"
}

/**
 * Changing any of these strings renames part of the database schema and needs a Room migration.
 */
object PlaylistTracks {
    const val TABLE = "playlist_tracks"
    const val COLUMN_PLAYLIST_ID = "playlist_id"
    const val COLUMN_TRACK_ID = "track_id"
    /**
     * Orders the tracks within one playlist, lowest first.
     */
    const val COLUMN_POSITION = "position"
}

object TrackHistory {
    const val TABLE = "track_history"
    const val COLUMN_TRACK_ID = "track_id"
    const val COLUMN_TITLE = "title"
    const val COLUMN_ARTIST = "artist"
    const val COLUMN_ART_URL = "album_art_url"
    const val COLUMN_DURATION_MS = "duration_ms"
    const val COLUMN_PLAYED_AT = "played_at"
}
