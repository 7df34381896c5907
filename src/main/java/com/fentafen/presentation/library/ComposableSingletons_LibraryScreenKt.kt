/*
 * Holds the fixed pieces of a music library UI as composable lambdas, each stored in a val of a
 * single object. Because of this, each lambda is built once and the same instance is handed out on
 * every use. None of them takes arguments or reads state: every text is a literal, and every color
 * is a theme constant or a fixed Color. The receiver type of each lambda decides which slot it can
 * fill. RowScope suits button content, ColumnScope suits a column-based container, LazyItemScope
 * suits a lazy list item, and plain () -> Unit covers titles, placeholders and icons. Callers only
 * pass the field along, so the order of use does not matter.
 */
package com.fentafen.presentation.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Input
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentafen.presentation.common.PageEndingBorder
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary
import com.fentafen.theme.HunterSurfaceVariant

/**
 * The underscore in the object name breaks the usual class naming check, and this annotation
 * silences that check only for this declaration.
 */
@Suppress("ClassName")
internal object ComposableSingletons_LibraryScreenKt {
    /**
     * No receiver, so this text fits any plain composable slot; together with the next three
     * fields it supplies the wording of a create-playlist prompt.
     */
    @JvmField val createPlaylistTitle: @Composable () -> Unit = {
        Text(text = "Create Playlist", color = HunterTextPrimary, fontWeight = FontWeight.Bold)
    }

    @JvmField val playlistNamePlaceholder: @Composable () -> Unit = {
        Text(text = "Playlist name...", color = HunterTextSecondary)
    }

    /**
     * The RowScope receiver lets this and cancelLabel be passed straight as the content of a
     * Row-based button; Create uses the bold accent color so it stands apart from the
     * secondary-colored Cancel.
     */
    @JvmField val createLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Create", color = HunterAccent, fontWeight = FontWeight.Bold)
    }

    @JvmField val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel", color = HunterTextSecondary)
    }

    /**
     * These three icons share a white tint at 0.85 alpha, so they sit slightly dimmer than pure
     * white; each sets a contentDescription so accessibility services announce it, unlike the
     * decorative icons below that pass null.
     */
    @JvmField val historyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.History,
            contentDescription = "Listening History",
            modifier = Modifier.size(20.dp),
            tint = Color.White.copy(alpha = 0.85f),
        )
    }

    @JvmField val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "Search Library",
            modifier = Modifier.size(20.dp),
            tint = Color.White.copy(alpha = 0.85f),
        )
    }

    /**
     * Settings is drawn at 19dp against 20dp for the history and search icons.
     */
    @JvmField val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Settings",
            modifier = Modifier.size(19.dp),
            tint = Color.White.copy(alpha = 0.85f),
        )
    }

    /**
     * At 13sp this placeholder is smaller than the default text size, so the hint fits a compact
     * filter field.
     */
    @JvmField val filterPlaceholder: @Composable () -> Unit = {
        Text(text = "Filter saved songs, albums...", color = HunterTextSecondary, fontSize = 13.sp)
    }

    /**
     * The LazyItemScope receiver means this can be given directly as a lazy list item; its top
     * padding of 12dp and bottom padding of 16dp on the second line set the space around the intro
     * block.
     */
    @JvmField val introItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "All your favorites, close at hand.",
            modifier = Modifier.padding(top = 12.dp, bottom = 6.dp),
            color = HunterTextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = "Liked songs, your playlists, everything you have downloaded.",
            modifier = Modifier.padding(bottom = 16.dp),
            color = HunterTextSecondary,
            fontSize = 12.sp,
        )
    }

    /**
     * The ColumnScope receiver fits a column-based container such as a card body; all content sits
     * in one Row padded 14dp on every side.
     */
    @JvmField val importPlaylistCardContent: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The inner Row groups the icon tile and the two text lines so that SpaceBetween on
            // the outer Row pushes only the chevron to the far end; its weight leaves the chevron
            // its width, which the weighted text column inside would otherwise take.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                // A 38dp tile with rounded 8dp corners holding a centered 20dp icon leaves 9dp of
                // surface on each side.
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(HunterSurfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null contentDescription marks the icon as decorative, since the title text
                    // next to it already says what the card does.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Input,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color.White,
                    )
                }
                // This 12dp gap separates the tile from the text column.
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) gives the column only the width left after the 38dp tile and the 12dp
                // spacer, which is what lets the one-line limits below truncate instead of
                // widening the row.
                Column(modifier = Modifier.weight(1f)) {
                    // maxLines = 1 with Ellipsis cuts a title too long for the remaining width
                    // with a trailing ellipsis rather than wrapping it.
                    Text(
                        text = "Import External Playlist",
                        color = HunterTextPrimary,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The subtitle follows the same one-line rule at 11sp in the secondary color.
                    Text(
                        text = "Bring in a playlist link or song list",
                        color = HunterTextSecondary,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The trailing chevron is decorative like the tile icon, so it also passes a null
            // description.
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = HunterTextSecondary,
            )
        }
    }

    /**
     * Unlike the toolbar icons, this one is pure white at 18dp.
     */
    @JvmField val createPlaylistIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Create Playlist",
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
    }

    /**
     * CenterStart aligns the empty-playlist message to the left edge of a full-width box with 12dp
     * above and below.
     */
    @JvmField val playlistsEmptyItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The message points the user to the + control for starting a playlist.
            Text(
                text = "No playlists yet. The + at the top starts one.",
                color = HunterTextSecondary,
                fontSize = 12.sp,
            )
        }
    }

    /**
     * An item holding only an 18dp spacer, used as vertical space between list sections.
     */
    @JvmField val sectionGap: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(18.dp))
    }

    /**
     * Here the box centers the message and textAlign centers each wrapped line, with 20dp of
     * vertical padding.
     */
    @JvmField val recentEmptyItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 20.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Nothing played yet. Whatever you play shows up here.",
                color = HunterTextSecondary,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }

    /**
     * A 17dp overflow icon in the secondary color; it has a description so the per-track menu can
     * be announced.
     */
    @JvmField val recentOptionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "Track options",
            modifier = Modifier.size(17.dp),
            tint = HunterTextSecondary,
        )
    }

    /**
     * Wraps PageEndingBorder so it can be added to a lazy list as an item of its own.
     */
    @JvmField val pageEndBorder: @Composable LazyItemScope.() -> Unit = {
        PageEndingBorder()
    }

    /**
     * The 110dp tail spacer keeps the last list items scrollable above content that overlays the
     * bottom of the screen. The same height is repeated in trackListTailSpacer, so change both
     * together.
     */
    @JvmField val tailSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(110.dp))
    }

    /**
     * No size modifier is set, so the icon takes the material3 default size of 24dp.
     */
    @JvmField val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = Color.White,
        )
    }

    /**
     * Black icon and text suit a light button background; the 6dp spacer separates the 18dp icon
     * from the label.
     */
    @JvmField val playAllButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.Black,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text("Play All", color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Shuffle mirrors the Play All layout but in white with a SemiBold label, so it reads as the
     * secondary action.
     */
    @JvmField val shuffleButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Shuffle,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text("Shuffle", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Same icon, size and tint as recentOptionsIcon, kept as a separate instance for a second list.
     */
    @JvmField val trackListOptionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "Track options",
            modifier = Modifier.size(17.dp),
            tint = HunterTextSecondary,
        )
    }

    /**
     * Same 110dp bottom clearance as tailSpacer, used by the second list.
     */
    @JvmField val trackListTailSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(110.dp))
    }
}
