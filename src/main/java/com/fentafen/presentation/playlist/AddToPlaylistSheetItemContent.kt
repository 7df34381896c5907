/*
 * Renders one playlist row of the add-to-playlist sheet inside a lazy list: each call takes a row
 * index, looks up that playlist in items and draws an icon followed by the playlist name. Tapping
 * the row starts adding track to that playlist in coroutineScope, shows a short toast naming the
 * playlist and then calls onDismiss. Indices come from the lazy list and must fall within items.
 */
package com.fentafen.presentation.playlist

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AddToPlaylistSheetItemContent(
    private val items: List<com.fentafen.data.local.db.PlaylistEntity>,
    private val coroutineScope: CoroutineScope,
    private val localLibrary: com.fentafen.data.repository.LocalLibraryManager,
    private val track: com.fentafen.domain.model.Track,
    private val context: Context,
    private val onDismiss: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items, for example index 3 with a
        // three-element list.
        val playlist = items[index]
        // Строка плейлиста — иконка + название
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .clickable {
                    // launch returns immediately, so the toast and dismissal below run without
                    // waiting for the track to be added.
                    coroutineScope.launch {
                        localLibrary.addTrackToPlaylist(playlist.id, track)
                    }
                    // The text is built from the playlist name: a playlist named Road gives Added
                    // to "Road".
                    Toast.makeText(
                        context,
                        "Added to \"${playlist.name}\"",
                        Toast.LENGTH_SHORT
                    ).show()
                    // The sheet closes on the same tap, after the add has started but not
                    // necessarily finished.
                    onDismiss()
                }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is decorative, so contentDescription is null and screen readers skip it.
            Icon(
                Icons.Default.QueueMusic,
                contentDescription = null,
                tint = HunterTextSecondary,
                modifier = Modifier.size(22.dp)
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the name all the row width left after the 22 dp icon and the 12 dp
            // spacer.
            Text(
                text = playlist.name,
                color = HunterTextPrimary,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f)
            )
        }
}
}
