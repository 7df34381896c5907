package com.fentafen.presentation.home

/**
 * Keys playlist items by id, the same key PreviousPlaylistItemId produces.
 */
internal data object PlaylistItemId : (HomePlaylistItem) -> String {
    /**
     * Ids must be unique within one list, or the lazy-list keys would collide.
     */
    override fun invoke(item: HomePlaylistItem): String = item.id
}
