/*
 * Holds fixed composable lambdas for a mood folder screen: the contents of the play-all and
 * shuffle buttons, the add-to-playlist and back icons, and lazy-list items for loading
 * placeholders, a load failure and the end of the list. Each is a val initialised once when the
 * object is first used, so every caller gets the same lambda instance. None of them take state or
 * callbacks, so anything they show is fixed here and anything they do is left to the composable
 * that hosts them.
 */
package com.fentafen.presentation.mood

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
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
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary

internal object ComposableSingletonsMoodFolderScreenKt {
    /**
     * Receiver is RowScope, so this is meant as a button's row content. The icon's
     * contentDescription is null because the "Play All" text next to it already names the action.
     */
    internal val playAllButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.Black,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "Play All",
                color = Color.Black,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * Laid out like the play-all content, but with a 16dp icon and 13sp SemiBold text instead of
     * 18dp and 14sp Bold, in HunterTextPrimary rather than black.
     */
    internal val shuffleButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Shuffle,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = HunterTextPrimary,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "Shuffle",
                color = HunterTextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

    /**
     * Used on its own with no text beside it, so it sets its own contentDescription to give it an
     * accessible label.
     */
    internal val addToPlaylistIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "Add to playlist",
                modifier = Modifier.size(20.dp),
                tint = HunterTextHint,
            )
        }

    /**
     * The Int parameter fits the shape of an indexed lazy-list items block, but it is ignored, so
     * every placeholder row is the same MoodShimmerRow.
     */
    internal val shimmerPlaceholderItem: @Composable LazyItemScope.(Int) -> Unit =
        {
            MoodShimmerRow()
        }

    /**
     * Single list item for the failed state. The box fills the width with 60dp of padding above
     * and below, and the message is centred within it.
     */
    internal val loadFailedItem: @Composable LazyItemScope.() -> Unit =
        {
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 60.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Both the icon and the secondary hint text use HunterTextHint.
                    Icon(
                        imageVector = Icons.Default.CloudOff,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = HunterTextHint,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = "Couldn't load this folder",
                        color = HunterTextSecondary,
                        fontSize = 14.sp,
                    )
                    // Sits directly under the first line with no Spacer, so the two lines read as
                    // one message.
                    Text(
                        text = "Check your connection and try again",
                        color = HunterTextHint,
                        fontSize = 12.sp,
                    )
                }
            }
        }

    /**
     * Item placed after the last row to draw the shared PageEndingBorder.
     */
    internal val pageEndingBorderItem: @Composable LazyItemScope.() -> Unit =
        {
            PageEndingBorder()
        }

    /**
     * The AutoMirrored arrow is flipped in right-to-left layouts. It is tinted white and labelled
     * "Back" for accessibility.
     */
    internal val backIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                modifier = Modifier.size(22.dp),
                tint = Color.White,
            )
        }
}
