/*
 * Compose dispose result that, when the effect leaves composition, clears the see-all category and
 * then closes the remote playlist.
 */
package com.fentafen.presentation.home

import androidx.compose.runtime.DisposableEffectResult

class HomeScreenDisposable(
    private val viewModel: HomeViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.clearSeeAllCategory()
        viewModel.closeRemotePlaylist()
    }
}
