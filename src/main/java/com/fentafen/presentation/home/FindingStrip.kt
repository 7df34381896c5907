package com.fentafen.presentation.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterTextSecondary

/**
 * The strip above the placeholder rows while the first feed is on its way.
 */
@Composable
internal fun FindingStrip() {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(Modifier.size(16.dp), color = HunterAccent, strokeWidth = 2.dp)
        Text("Finding fresh music for you…", color = HunterTextSecondary, fontSize = 13.sp)
    }
}
