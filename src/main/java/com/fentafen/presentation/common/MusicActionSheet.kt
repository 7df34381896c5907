/*
 * Shows a track's action menu as a Material 3 modal bottom sheet. At the top is a header row with
 * artwork, a caption and the track's names. Below it is a row of equal-width tiles for
 * quickActions, then one full-width row for each entry in actions. Each tile and row runs the
 * action's onClick and then onDismiss. The caller decides when the sheet is shown and should stop
 * composing it when onDismiss runs.
 */
package com.fentafen.presentation.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.domain.model.Track
import com.fentafen.theme.HunterSurface
import com.fentafen.theme.HunterSurfaceVariant
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary

/**
 * Bottom sheet of actions for one track: the track's artwork and names, the quick actions as tiles
 * in one row, then the other actions as a list. Choosing any action runs it and closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MusicActionSheet(
    title: String,
    track: Track,
    onDismiss: () -> Unit,
    quickActions: List<MusicAction>,
    actions: List<MusicAction>,
) {
    // Swiping down or tapping outside the sheet also calls onDismiss, the same as the close icon.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = HunterSurface) {
        // navigationBarsPadding keeps the last action row above the system navigation bar.
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The artwork is a 52dp square with 8dp rounded corners, and the track title
                // serves as its content description.
                TrackArtwork(
                    trackId = track.id,
                    url = track.albumArtUrl,
                    contentDescription = track.title,
                    modifier = Modifier.size(52.dp).clip(RoundedCornerShape(8.dp)),
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column all the width left over, which keeps the close
                // icon at the right edge. Long names are cut to one line with an ellipsis.
                Column(modifier = Modifier.weight(1f)) {
                    // title is a caption shown above the track's name; it is not the track title.
                    Text(title, color = HunterTextSecondary, fontSize = 11.sp)
                    Text(
                        track.title,
                        color = HunterTextPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(track.artist, color = HunterTextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The close icon only calls onDismiss and runs no action.
                IconButton(onClick = onDismiss, content = ComposableSingletonsMusicActionSheetKt.closeIcon)
            }
            Spacer(Modifier.height(16.dp))
            // Every tile has weight(1f), so the tiles share the row equally. For example, 360dp of
            // content with three tiles and two 10dp gaps gives each tile about 113dp.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // onClick runs before onDismiss, so the action starts before the caller is told to
                // close the sheet.
                quickActions.forEach { action ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(HunterSurfaceVariant)
                            .clickable { action.onClick(); onDismiss() }
                            .padding(vertical = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The icon has no content description because the label below it names the
                        // action.
                        Icon(action.icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = HunterTextPrimary)
                        Spacer(Modifier.height(6.dp))
                        Text(action.title, color = HunterTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // The secondary actions are listed in the order given, with dimmer icons than the
            // tiles.
            actions.forEach { action ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { action.onClick(); onDismiss() }
                        .padding(vertical = 12.dp, horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(action.icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = HunterTextSecondary)
                    Spacer(Modifier.width(16.dp))
                    Column {
                        Text(action.title, color = HunterTextPrimary, fontSize = 14.sp)
                        // The second line appears only when the action has a subtitle.
                        action.subtitle?.let { Text(it, color = HunterTextSecondary, fontSize = 11.5.sp) }
                    }
                }
            }
            // Adds space below the last row so it does not touch the sheet's bottom edge.
            Spacer(Modifier.height(12.dp))
        }
    }
}
