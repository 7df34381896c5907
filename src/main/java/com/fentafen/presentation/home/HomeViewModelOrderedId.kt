package com.fentafen.presentation.home

/**
 * Keys playlist items by id, the same key HomeViewModelSelectedId produces.
 */
internal data object HomeViewModelOrderedId : (HomePlaylistItem) -> String {
    override fun invoke(item: HomePlaylistItem): String = item.id
}
