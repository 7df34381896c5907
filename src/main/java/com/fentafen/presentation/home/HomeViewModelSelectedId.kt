package com.fentafen.presentation.home

/**
 * Keys playlist items by id, the same key HomeViewModelOrderedId produces.
 */
internal data object HomeViewModelSelectedId : (HomePlaylistItem) -> String {
    override fun invoke(item: HomePlaylistItem): String = item.id
}
