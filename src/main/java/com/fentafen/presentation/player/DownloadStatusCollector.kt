/*
 * Publishes download errors as text on the player view model; success and all other statuses
 * change nothing.
 */
package com.fentafen.presentation.player

import com.fentafen.domain.repository.DownloadStatus

import kotlinx.coroutines.flow.FlowCollector

internal class DownloadStatusCollector(
    private val viewModel: PlayerViewModel
) : FlowCollector<DownloadStatus> {
    override suspend fun emit(value: DownloadStatus) {
        when (value) {
            is DownloadStatus.Success -> Unit
            is DownloadStatus.Error -> {
                // A null exception message falls back to the fixed retry prompt.
                viewModel._downloadMessage.value =
                    value.exception.message ?: "Download failed. Please retry."
            }

            else -> Unit
        }
    }
}
