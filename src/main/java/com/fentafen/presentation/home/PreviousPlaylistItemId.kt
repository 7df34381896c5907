package com.fentafen.presentation.home

/**
 * Keys playlist items by id, the same key PlaylistItemId produces.
 */
internal data object PreviousPlaylistItemId : (HomePlaylistItem) -> String {
    /**
     * This must stay in step with PlaylistItemId, or the two would key the same item differently.
     */
    override fun invoke(item: HomePlaylistItem): String = item.id
}
