/*
 * Holds composable lambdas for close icons and prompt button labels, each built once as an object
 * field so callers reuse the same instance instead of making a new lambda on every composition.
 */
package com.fentafen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.theme.HunterTextPrimary

internal object ComposableSingletonsMainActivityKt {

	internal val settingsCloseIcon: @Composable () -> Unit = {
		Icon(Icons.Default.Close, "Close Settings", Modifier.size(18.dp), Color.White)
	}

	/**
	 * The RowScope receiver lets these labels fill Row-based content slots such as Material 3
	 * button content.
	 */
	internal val downloadAndInstallLabel: @Composable RowScope.() -> Unit = {
		Text("Download & install", fontSize = 15.sp, fontWeight = FontWeight.Bold)
	}

	/**
	 * Half-transparent white makes the dismiss options look secondary beside the bold actions.
	 */
	internal val notNowLabel: @Composable RowScope.() -> Unit = {
		Text("Not now", fontSize = 13.sp, color = Color.White.copy(alpha = 0.5f))
	}

	internal val installNowLabel: @Composable RowScope.() -> Unit = {
		Text("Install now", fontSize = 15.sp, fontWeight = FontWeight.Bold)
	}

	internal val laterLabel: @Composable RowScope.() -> Unit = {
		Text("Later", fontSize = 13.sp, color = Color.White.copy(alpha = 0.5f))
	}

	/**
	 * Unlike settingsCloseIcon, this one is tinted with the theme's text colour.
	 */
	internal val closeIcon: @Composable () -> Unit = {
		Icon(Icons.Default.Close, "Close", Modifier.size(18.dp), HunterTextPrimary)
	}
}
