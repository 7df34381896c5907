package com.fentafen.data.local.db

/** Rezultatul unei operatii "creeaza sau returneaza" cu indicator explicit pentru caller. */
data class PlaylistCreationResult(val id: Long, val created: Boolean)
