/*
 * Suspending scroll of the lyric list to one item, meant to run in a coroutine and returning only
 * once the jump or animation ends.
 */
package com.fentafen.presentation.lyrics

import androidx.compose.foundation.lazy.LazyListState

import com.fentafen.data.local.ThemeManager

import kotlinx.coroutines.CoroutineScope

internal class ScrollToLyricItem(
    private val listState: LazyListState,
    private val targetIndex: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Jump instead of animating when the user asked for reduced motion
        if (ThemeManager.reduceMotion) {
            listState.scrollToItem(targetIndex)
        } else {
            listState.animateScrollToItem(targetIndex)
        }
    }
}
