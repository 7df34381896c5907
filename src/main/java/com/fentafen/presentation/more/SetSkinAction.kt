/*
 * Binds a skin and its preferences store into a no-argument action that hands both to
 * ThemeManager.setSkin.
 */
package com.fentafen.presentation.more

import com.fentafen.data.local.ThemeManager
import com.fentafen.data.local.ThemePrefs
import com.fentafen.theme.Skin

internal class SetSkinAction(
    private val skin: Skin,
    private val themePrefs: ThemePrefs
) : () -> Unit {
    override fun invoke() {
        ThemeManager.setSkin(skin, themePrefs)
    }
}
