/*
 * Maps the selected main tab to a network screen focus; Search and Discover share the SEARCH
 * focus.
 */
package com.fentafen

import com.fentafen.core.network.NetworkFocusManager
import com.fentafen.core.network.ScreenFocus

internal fun applyScreenFocus(tab: MainTab) {
    NetworkFocusManager.setScreenFocus(
        when (tab) {
            MainTab.Home -> ScreenFocus.HOME
            MainTab.Search, MainTab.Discover -> ScreenFocus.SEARCH
            MainTab.Library -> ScreenFocus.LIBRARY
        },
    )
}
