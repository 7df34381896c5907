/*
 * Suspends until pagerState finishes its animated scroll to the page at index.
 */
package com.fentafen.presentation.home

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToQuickPick(pagerState: PagerState, index: Int) {
    pagerState.animateScrollToPage(index)
}
