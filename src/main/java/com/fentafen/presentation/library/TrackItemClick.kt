package com.fentafen.presentation.library

/**
 * @param onTrackClick Колбэк, вызываемый с индексом трека.
 * @param index Индекс трека.
 */
internal class TrackItemClick(
    private val onTrackClick: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    /**
     * Calls onTrackClick with the index fixed at construction. The index is not range-checked
     * here.
     */
    override fun invoke() {
        onTrackClick(index)
    }
}
