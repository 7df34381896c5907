/*
 * Holds fixed composable lambdas for the playlist screens. They cover the play and shuffle button
 * contents, toolbar icons, the empty-playlist message, the track options entries, the page-end
 * border and parts of the rename and new-playlist dialogs. Each val is built once on the object,
 * so every caller receives the same instance. The receiver decides where a lambda can go: RowScope
 * ones fit Row-based slots such as button content, LazyItemScope ones fit lazy list items, and
 * plain ones fit any composable slot. None takes parameters or reads state.
 */
package com.fentafen.presentation.playlist

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentafen.presentation.common.PageEndingBorder
import com.fentafen.theme.HunterBrand
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary

/** Shared composable lambdas used by the playlist screens and dialogs. */
internal object ComposableSingletonsPlaylistViewsKt {
    /**
     * The icon's description is null because the "Play" text beside it already labels the button.
     * The 6.dp spacer separates icon and text within the row.
     */
    internal val playButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.Black
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Play",
            color = Color.Black,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Follows the play button's layout at a smaller scale: a 16.dp icon and 13.sp semi-bold text,
     * against 18.dp and 14.sp bold. It uses HunterTextPrimary instead of black.
     */
    internal val shuffleButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Shuffle,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = HunterTextPrimary
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Shuffle",
            color = HunterTextPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * No size modifier is set, so Icon falls back to its default size. The description is the only
     * label this icon-only control has.
     */
    internal val downloadAllIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Download,
            contentDescription = "Download all songs",
            tint = HunterTextPrimary
        )
    }

    /**
     * This is the "+" that the empty-playlist hint points users to.
     */
    internal val addSongsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Add songs",
            tint = HunterTextPrimary
        )
    }

    /**
     * The LazyItemScope receiver lets this be emitted as a single lazy list item. run simply
     * executes its block.
     */
    internal val emptyPlaylistItem: @Composable LazyItemScope.() -> Unit = {
        run {
            // fillMaxWidth combined with centered alignment keeps the column horizontally centered
            // at any width. The 60.dp vertical padding gives the message room above and below.
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 60.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // These are positional arguments: image vector, a null description, a 44.dp
                    // modifier and a HunterTextHint tint. The icon is decorative because the two
                    // texts below carry the message.
                    Icon(
                        Icons.Default.MusicNote,
                        null,
                        Modifier.size(44.dp),
                        HunterTextHint
                    )
                    Spacer(Modifier.height(10.dp))
                    Text("This playlist is empty", color = HunterTextSecondary, fontSize = 14.sp)
                    // The hint uses HunterTextHint and a smaller size than the main line, so it
                    // reads below it.
                    Text("Tap + to search and add songs", color = HunterTextHint, fontSize = 12.sp)
                }
            }
        }
    }

    /**
     * At 20.dp it is labelled "Track options" because no text accompanies it.
     */
    internal val trackOptionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "Track options",
            modifier = Modifier.size(20.dp),
            tint = HunterTextSecondary
        )
    }

    /**
     * Pairs with playNextIcon as one menu entry. The icon's null description relies on this label.
     */
    internal val playNextLabel: @Composable () -> Unit = {
        Text(
            text = "Play Next",
            color = HunterTextPrimary
        )
    }

    internal val playNextIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.SkipNext,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = HunterTextPrimary
        )
    }

    /**
     * Pairs with addToQueueIcon in the same way.
     */
    internal val addToQueueLabel: @Composable () -> Unit = {
        Text(
            text = "Add to Queue",
            color = HunterTextPrimary
        )
    }

    internal val addToQueueIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.QueueMusic,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = HunterTextPrimary
        )
    }

    /**
     * This label and removeFromPlaylistIcon repeat the same color literal, so changing one without
     * the other makes the entry's text and icon disagree. The other entries use HunterTextPrimary.
     */
    internal val removeFromPlaylistLabel: @Composable () -> Unit = {
        Text(
            text = "Remove from Playlist",
            color = Color(0xFFFF5252)
        )
    }

    internal val removeFromPlaylistIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color(0xFFFF5252)
        )
    }

    /**
     * Wraps PageEndingBorder in a LazyItemScope lambda so a list can add it as an item.
     */
    internal val pageEndBorder: @Composable LazyItemScope.() -> Unit = {
        PageEndingBorder()
    }

    /**
     * The AutoMirrored arrow flips in right-to-left layouts, so "Back" points the right way in
     * either direction.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            modifier = Modifier.size(22.dp),
            tint = Color.White
        )
    }

    /**
     * Its color literal differs from the one used by the remove-from-playlist entry.
     */
    internal val deletePlaylistIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DeleteOutline,
            contentDescription = "Delete playlist",
            modifier = Modifier.size(19.dp),
            tint = Color(0xFFFF6B6B)
        )
    }

    /**
     * This is the title for the rename dialog, whose buttons are saveLabel and renameCancelLabel.
     */
    internal val renamePlaylistTitle: @Composable () -> Unit = {
        Text(
            text = "Rename Playlist",
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * HunterBrand marks Save as the confirming action, while Cancel stays in HunterTextSecondary.
     */
    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text("Save", color = HunterBrand)
    }

    /**
     * Separate from newPlaylistCancelLabel although identical, so each dialog's cancel text can
     * change on its own.
     */
    internal val renameCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = HunterTextSecondary)
    }

    /**
     * The new-playlist dialog pairs this title with playlistNamePlaceholder, createLabel and
     * newPlaylistCancelLabel.
     */
    internal val newPlaylistTitle: @Composable () -> Unit = {
        Text("New Playlist", color = Color.White, fontWeight = FontWeight.Bold)
    }

    internal val playlistNamePlaceholder: @Composable () -> Unit = {
        Text("Playlist name...", color = HunterTextHint)
    }

    internal val createLabel: @Composable RowScope.() -> Unit = {
        Text("Create", color = HunterBrand)
    }

    internal val newPlaylistCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = HunterTextSecondary)
    }
}
