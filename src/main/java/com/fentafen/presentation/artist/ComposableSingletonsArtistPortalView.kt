/*
 * Holds fixed composable lambdas for an artist page: the inner rows of two action buttons,
 * lazy-list items for loading, an empty filter result, section headers and the page end, plus
 * standalone play and back icons. None takes parameters or captures state, so each property is one
 * shared instance that callers pass into a button row slot, a lazy list item slot or an icon slot.
 * Their only shared dependency is the theme colours.
 */
package com.fentafen.presentation.artist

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
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircleFilled
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.CircularProgressIndicator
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
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterBackground
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary

internal object ComposableSingletonsArtistPortalViewKt {
    /**
     * Icon and label are both tinted HunterBackground, so the enclosing button must supply a
     * contrasting fill for them to be visible. The icon has no content description because the
     * "Play all" text beside it already names the action.
     */
    internal val playAllButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = HunterBackground,
        )
        // The same 6dp gap between icon and label is used in shuffleButtonContent, so the two
        // buttons line up when shown together.
        Spacer(Modifier.width(6.dp))
        Text(
            text = "Play all",
            color = HunterBackground,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * This is a quieter counterpart to playAllButtonContent: it uses the primary text colour
     * instead of the background colour, an 18 to 16 dp smaller icon and 14 to 13 sp smaller text.
     */
    internal val shuffleButtonContent: @Composable RowScope.() -> Unit = @Composable {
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

    internal val loadingItem: @Composable LazyItemScope.() -> Unit = @Composable {
        // The fixed 240dp height keeps the spinner centred in a stable area rather than letting
        // the item shrink to the indicator's own size.
        Box(Modifier.fillMaxWidth().height(240.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(
                color = HunterAccent, strokeWidth = 2.5.dp,
            )
        }
    }

    /**
     * Its hint text tells the user that tapping the chip again shows every song, so the filter
     * chip that leads here needs to keep that toggle behaviour.
     */
    internal val noComboTracksItem: @Composable LazyItemScope.() -> Unit = @Composable {
        Box(
            Modifier.fillMaxWidth().height(180.dp).padding(horizontal = 32.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The Box centres the Column as a block, and Arrangement.Top keeps the two texts
            // stacked 6dp apart inside it.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = "No tracks credit this combination",
                    color = HunterTextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "Tap the chip again to see every song.",
                    color = HunterTextHint, fontSize = 12.5.sp,
                )
            }
        }
    }

    /**
     * popularHitsHeader, albumsHeader and moreReleasesHeader share the same padding, colour and
     * size. Only the last two add a 16dp spacer above the title to separate them from the content
     * before them.
     */
    internal val popularHitsHeader: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            text = "Popular hits",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val playIcon: @Composable () -> Unit = @Composable {
        // Unlike the button icons, this one carries the description "Play" because no text label
        // accompanies it. The tint is the accent colour at 85% alpha.
        Icon(
            imageVector = Icons.Default.PlayCircleFilled,
            contentDescription = "Play",
            modifier = Modifier.size(26.dp),
            tint = HunterAccent.copy(alpha = 0.85f),
        )
    }

    internal val albumsHeader: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(16.dp))
        Text(
            text = "Albums & collections",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val moreReleasesHeader: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(16.dp))
        Text(
            text = "More releases & features",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val pageEndItem: @Composable LazyItemScope.() -> Unit = @Composable {
        PageEndingBorder()
    }

    internal val backIcon: @Composable () -> Unit = @Composable {
        // The AutoMirrored arrow flips in right-to-left layouts, so it always points toward the
        // leading edge.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
    }
}
