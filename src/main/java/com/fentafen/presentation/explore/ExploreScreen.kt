/*
 * Builds the Discover page of the explore section and the hub views that can replace it.
 * ExploreScreen connects an ExploreViewModel to the stateless DiscoverHub and keeps two pieces of
 * local UI state. One is the track whose action sheet is open. The other is the id of an open hub,
 * which swaps Discover for ExploreHubView until back is pressed. DiscoverHub turns ExploreState
 * and its selected filter into the rows of one LazyColumn: intro, filter chips, an error, hero,
 * loading or empty row, the decade presets, track shelves and, in the "ALL" view only, hubs plus
 * genre and mood folders. The private composables below draw the section titles, the hero card and
 * the circular browse tiles.
 */
package com.fentafen.presentation.explore

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentafen.FentaFenApplication
import com.fentafen.core.image.ImagePreloadManager
import com.fentafen.domain.model.Track
import com.fentafen.presentation.common.SongActionBottomSheet
import com.fentafen.presentation.common.TrackArtwork
import com.fentafen.theme.HunterBackground
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterAccentDim
import com.fentafen.theme.HunterSurface
import com.fentafen.theme.HunterSurfaceVariant
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary

/**
 * Entry point for the page. It starts loading once, preloads the spotlight artwork, and routes
 * taps to the caller's callbacks. While a hub is open it draws only that hub.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun ExploreScreen(
    viewModel: ExploreViewModel,
    onTrackListClick: (List<Track>, Int) -> Unit,
    onMoodFolderOpen: (String) -> Unit,
    onBrowseQuery: (String) -> Unit,
    onArtistClick: (String) -> Unit,
    sharedTransitionScope: SharedTransitionScope,
    animatedVisibilityScope: AnimatedVisibilityScope,
    modifier: Modifier = Modifier,
    onPlayNext: (Track) -> Unit,
    onAddToQueue: (Track) -> Unit,
    onAddToPlaylist: (Track) -> Unit,
    onDownloadTrack: (Track) -> Unit,
    onDeleteDownload: (Track) -> Unit,
    onPlayTrackWithTasteRadio: ((Track) -> Unit)? = null,
) {
    // This is plain remember, not rememberSaveable, so an open action sheet is not restored after
    // recreation. A non-null value shows the sheet, and its onDismiss sets the value back to null.
    var selectedTrack by remember { mutableStateOf<Track?>(null) }
    // The sheet is emitted before the hub branch and its early return, so it stays in composition
    // whichever view is drawn. Each sheet action forwards the captured track to the matching
    // screen callback.
    selectedTrack?.let { track ->
        SongActionBottomSheet(
            track = track,
            onDismiss = { selectedTrack = null },
            onPlayNext = { onPlayNext(track) },
            onAddToQueue = { onAddToQueue(track) },
            onAddToPlaylist = { onAddToPlaylist(track) },
            onViewArtist = { onArtistClick(track.artist) },
            onDownload = { onDownloadTrack(track) },
            onDeleteDownload = { onDeleteDownload(track) },
        )
    }

    // Preload the first spotlight covers
    val context = LocalContext.current
    // Keyed on Unit, this runs once each time ExploreScreen enters composition. It sits above the
    // hub branch, so it also runs when a saved hub id reopens the hub directly.
    LaunchedEffect(Unit) { viewModel.load() }
    // The hub open over Discover (one of EXPLORE_HUBS' ids), null for Discover itself; back
    // closes it.
    var openHub by rememberSaveable { mutableStateOf<String?>(null) }
    // The handler is enabled only while a hub is open. On the Discover view itself, back presses
    // pass to outer handlers.
    BackHandler(enabled = openHub != null) { openHub = null }
    openHub?.let { hub ->
        val client = viewModel.releaseClient ?: FentaFenApplication.dependencies.okHttpClient
        ExploreHubView(
            hub = hub,
            viewModel = viewModel,
            client = client,
            onTrackListClick = onTrackListClick,
            onArtistClick = onArtistClick,
            onBrowseQuery = onBrowseQuery,
            onBack = { openHub = null },
            modifier = modifier,
        )
        // Returning here skips reading the state, the preload effect and DiscoverHub, so an open
        // hub fully replaces the Discover content.
        return
    }
    val state by viewModel.state
    // Keyed on the spotlight list, so the preload restarts whenever a new list arrives. It takes
    // at most the first six tracks and drops those without album art. For example, six tracks with
    // two null URLs yield four URLs.
    LaunchedEffect(state.spotlightTracks) {
        ImagePreloadManager.preloadImmediate(
            context,
            state.spotlightTracks.take(6).mapNotNull { it.albumArtUrl }
        )
    }
    DiscoverHub(
        state = state,
        onRefresh = viewModel::refresh,
        onFilterSelected = viewModel::selectFilter,
        onTrackClick = { track, list ->
            if (onPlayTrackWithTasteRadio != null) {
                // When the taste-radio callback is supplied, it takes priority and receives only
                // the tapped track, not the shelf.
                onPlayTrackWithTasteRadio(track)
            } else {
                // An empty list becomes a one-track queue at index 0. If the track is missing from
                // a non-empty list, indexOf returns -1 and the index is coerced to 0. For example,
                // tapping B in [A, B, C] plays that list from index 1.
                onTrackListClick(list.ifEmpty { listOf(track) }, list.indexOf(track).coerceAtLeast(0))
            }
        },
        onTrackOptions = { selectedTrack = it },
        onBrowseQuery = onBrowseQuery,
        onMoodFolderOpen = onMoodFolderOpen,
        onArtistClick = onArtistClick,
        modifier = modifier,
        onHubOpen = { openHub = it },
    )
}

/**
 * Stateless renderer of the Discover list: everything shown comes from state, and every
 * interaction is reported through a callback. onHubOpen defaults to a no-op, so hub tiles do
 * nothing unless a caller supplies it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiscoverHub(
    state: ExploreState,
    onRefresh: () -> Unit,
    onFilterSelected: (String) -> Unit,
    onTrackClick: (Track, List<Track>) -> Unit,
    onTrackOptions: (Track) -> Unit,
    onBrowseQuery: (String) -> Unit,
    onMoodFolderOpen: (String) -> Unit,
    onArtistClick: (String) -> Unit,
    modifier: Modifier = Modifier,
    onHubOpen: (String) -> Unit = {},
) {
    val filter = state.selectedFilter
    val showAll = filter == "ALL"
    // Maps each filter id to a titled shelf. "ALL" keeps all four shelves; any other id keeps only
    // its own. Tracks are then de-duplicated by id within each shelf, and empty shelves are
    // dropped. For example, "CHARTS" with an empty charts list gives no shelves, and "DECADES"
    // matches none.
    val shelves = remember(filter, state.spotlightTracks, state.newReleases, state.charts, state.viralRadar) {
        listOf(
            "ALL" to ("Fresh for you" to state.spotlightTracks),
            "RELEASES" to ("New releases" to state.newReleases),
            "CHARTS" to ("Top right now" to state.charts),
            "VIRAL" to ("Breakout sounds" to state.viralRadar),
        ).filter { showAll || it.first == filter }
            .map { (_, shelf) -> shelf.first to shelf.second.distinctBy { it.id } }
            .filter { it.second.isNotEmpty() }
    }
    // The decade view replaces the error, hero, loading and empty rows with the time-machine
    // header and the preset cards.
    val isDecadeFilter = filter == "DECADES"
    // The hero is the first track of the first non-empty shelf, and that whole shelf becomes its
    // play queue. With "ALL" and an empty spotlight, the new-releases shelf supplies the hero.
    val heroTracks = shelves.firstOrNull()?.second ?: emptyList()
    val hero = heroTracks.firstOrNull()

    // Pull-to-refresh and the header button both call onRefresh. The indicator follows
    // state.isRefreshing, not isLoading.
    PullToRefreshBox(
        isRefreshing = state.isRefreshing,
        onRefresh = onRefresh,
        modifier = modifier
            .fillMaxSize()
            .background(HunterBackground),
    ) {
        // Every item below has a fixed or title-derived key. LazyColumn requires these keys to be
        // unique across the whole list.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            item("intro") {
                Column(
                    modifier = Modifier
                        .statusBarsPadding()
                        .padding(start = 20.dp, top = 12.dp, end = 12.dp),
                ) {
                    // The title column takes the remaining width through weight, so the refresh
                    // button stays at the end of the row.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                            Text(
                                text = "FENTAFEN / DISCOVER",
                                color = HunterTextHint,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 1.6.sp,
                            )
                            Text(
                                text = "Your next repeat.",
                                color = HunterTextPrimary,
                                fontSize = 28.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = (-0.6).sp,
                            )
                        }
                        // Disabled during both refresh and initial load, so a second request
                        // cannot be started from here while one is shown in progress.
                        IconButton(onClick = onRefresh, enabled = !state.isRefreshing && !state.isLoading) {
                            Icon(Icons.Default.Refresh, contentDescription = null)
                        }
                    }
                    Text("Follow a feeling. Find something new.", color = HunterTextSecondary, fontSize = 13.sp)
                }
            }

            item("filters") {
                LazyRow(
                    modifier = Modifier.selectableGroup(),
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each chip receives the current filter id and reports taps through
                    // onFilterSelected. Chip ids double as item keys, so they must be unique.
                    items(EXPLORE_FILTERS, key = { it.id }) { category ->
                        ExploreFilterChip(category, filter, onFilterSelected)
                    }
                }
            }

            // The error row is hidden while loading and in the decade view. The empty message
            // below also checks errorMessage, so the two never appear together.
            if (state.errorMessage != null && !state.isLoading && !isDecadeFilter) {
                item("error") {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.CloudOff, contentDescription = null, tint = HunterTextHint)
                        // state.errorMessage is known to be non-null here only because of the
                        // enclosing check, so the Text can use it directly.
                        Text(
                            text = state.errorMessage,
                            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                            color = HunterTextSecondary,
                            fontSize = 12.sp,
                        )
                        TextButton(onClick = onRefresh) { Text("Retry") }
                    }
                }
            }

            // Branch order sets priority: a hero always wins, the shimmer shows only while loading
            // with no hero, and the empty message shows only when nothing else applies. Because
            // empty shelves are filtered out, hero is null exactly when shelves is empty.
            if (hero != null && !isDecadeFilter) {
                item("spotlight") {
                    DiscoverHeroCard(
                        track = hero,
                        onClick = { onTrackClick(hero, heroTracks) },
                        onOptions = { onTrackOptions(hero) },
                    )
                }
            } else if (state.isLoading && !isDecadeFilter) {
                item("loading") { ShimmerTrackList() }
            } else if (!isDecadeFilter && shelves.isEmpty() && state.errorMessage == null) {
                item("empty") {
                    Column(
                        modifier = Modifier.padding(horizontal = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            text = if (filter == "RELEASES") "No recent releases available yet." else "No songs available yet.",
                            color = HunterTextPrimary,
                        )
                        Text("Pull to refresh, or start from a mood.", color = HunterTextHint, fontSize = 13.sp)
                        TextButton(onClick = onRefresh) { Text("Refresh") }
                    }
                }
            }

            // The decade view shows the animated header and then one card per preset. Its shelves
            // list is always empty, so no shelves follow.
            if (isDecadeFilter) {
                item("decades") {
                    // Time machine header
                    val shiftedInfinite = rememberInfiniteTransition(label = "hero_shift")
                    // heroShift runs linearly from 0 to 360 over 8 seconds. Because
                    // infiniteRepeatable defaults to restart, it then jumps back to 0.
                    val heroShift by shiftedInfinite.animateFloat(
                        initialValue = 0f,
                        targetValue = 360f,
                        animationSpec = infiniteRepeatable(tween(8000, easing = LinearEasing)),
                        label = "hero_rotate",
                    )
                    // The clip on this outer box also clips its children, which keeps the scaled
                    // and offset glow layer inside the rounded 30dp corners.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp)
                            .heightIn(min = 150.dp)
                            .clip(RoundedCornerShape(30.dp))
                            .background(
                                Brush.radialGradient(
                                    colors = listOf(
                                        HunterAccent.copy(alpha = 0.26f),
                                        HunterSurfaceVariant.copy(alpha = 0.9f),
                                        Color.Black.copy(alpha = 0.2f),
                                    ),
                                    radius = 600f,
                                )
                            ),
                    ) {
                        // The scale grows from 1 to 2 over each cycle. The offset moves from
                        // (-20dp, -10dp) through (0, 0) at heroShift 180 to (+20dp, +10dp).
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .scale(1f + heroShift / 360f)
                                .offset(
                                    x = ((heroShift / 360f - 0.5f) * 40f).dp,
                                    y = ((heroShift / 360f - 0.5f) * 20f).dp,
                                )
                                .background(
                                    Brush.radialGradient(
                                        listOf(HunterAccent.copy(alpha = 0.12f), Color.Transparent),
                                        radius = 390f,
                                    )
                                ),
                        )
                        Column(
                            modifier = Modifier.padding(22.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                text = "TIME MACHINE",
                                color = HunterAccentDim,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.ExtraBold,
                                letterSpacing = 2.sp,
                            )
                            Text(
                                text = "Choose an era",
                                color = HunterTextPrimary,
                                fontSize = 27.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = (-0.7).sp,
                            )
                            Text(
                                "A quick way to jump into classic eras, played from presets instead of searches.",
                                color = HunterTextSecondary,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
                // Keyed by era, so each preset's era must be unique. Each card hands its own
                // browse query to onBrowseQuery.
                items(DECADES_TIME_MACHINE, key = { it.era }) { decade ->
                    DecadeCard(decade = decade, onBrowseQuery = onBrowseQuery)
                }
            }

            // One LazyColumn item per shelf, keyed by its title. The four titles are distinct
            // literals.
            shelves.forEach { (title, tracks) ->
                item("shelf_$title") {
                    // The subtitle counts the whole de-duplicated shelf, not just the cards shown.
                    DiscoverSectionTitle(title = title, subtitle = "${tracks.size} picks")
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // At most 18 cards are drawn, but the full tracks list is still passed on.
                        // For example, 30 charts show "30 picks" and 18 cards.
                        val shown = tracks.take(18)
                        // The key lambda casts each entry to Track and keys it by id. The item
                        // content is built by DiscoverHubTrackItem from the shown slice, the full
                        // list and both callbacks, then invoked with this item scope and the
                        // index.
                        items(
                            count = shown.size,
                            key = DiscoverHubItemKey({ (it as Track).id }, shown),
                            contentType = DiscoverHubItemContentType(DiscoverHubNoContentType, shown),
                        ) { index ->
                            DiscoverHubTrackItem(shown, onTrackClick, tracks, onTrackOptions)(this, index)
                        }
                    }
                }
            }

            // The hubs and the genre and mood folders are browsed from the "All" view only.
            if (showAll) {
                // Each hub tile reports its id through onHubOpen. In ExploreScreen that id becomes
                // openHub, which replaces this whole list with ExploreHubView.
                item("hubs") {
                    DiscoverSectionTitle(title = "Explore more", subtitle = "Official releases, Audius and podcasts")
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        items(EXPLORE_HUBS, key = { it.id }) { hub ->
                            DiscoverBrowseItem(hub.emoji, hub.title, hub.accent) { onHubOpen(hub.id) }
                        }
                    }
                }
                // isMood, not the list a tile came from, tells genres and moods apart.
                val (moods, genres) = ExploreCatalog.ALL_COMBINED.partition { it.isMood }
                // Item keys come from these titles, giving "browse_Genres" and "browse_Moods".
                listOf("Genres" to genres, "Moods" to moods).forEach { (title, tiles) ->
                    item("browse_$title") {
                        DiscoverSectionTitle(title = title, subtitle = "${tiles.size} folders")
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 20.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Tiles are keyed by title, so titles must be unique within each row.
                            // The title alone is passed to onMoodFolderOpen for genres and moods
                            // alike. colors.first() requires each tile to have at least one color.
                            items(tiles, key = { it.title }) { category ->
                                DiscoverBrowseItem(category.emoji, category.title, category.colors.first()) {
                                    onMoodFolderOpen(category.title)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared header for the shelves, hubs and folder rows, with the same 20dp side inset those rows
 * use as content padding.
 */
@Composable
private fun DiscoverSectionTitle(title: String, subtitle: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(title, color = HunterTextPrimary, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = HunterTextHint, fontSize = 12.sp)
    }
}

/**
 * heightIn with one argument sets only a 236dp minimum height. The card body and the play button
 * both call onClick, while the options button calls onOptions instead.
 */
@Composable
private fun DiscoverHeroCard(track: Track, onClick: () -> Unit, onOptions: () -> Unit) {
    Box(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .fillMaxWidth()
            .heightIn(236.dp)
            .clip(RoundedCornerShape(28.dp))
            .clickable(onClick = onClick),
    ) {
        TrackArtwork(track.id, track.albumArtUrl, null, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        // This gradient is drawn over the artwork and darkens toward the bottom, under the white
        // title text.
        Box(modifier = Modifier.matchParentSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.9f)))))
        // The options button comes after the artwork and gradient, so it is drawn on top. As a
        // separate clickable, it handles its own taps instead of the card's onClick.
        IconButton(
            onClick = onOptions,
            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).background(Color.Black.copy(alpha = 0.28f), CircleShape),
        ) { Icon(Icons.Default.MoreVert, contentDescription = "Options", tint = Color.White) }
        Row(
            modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text("IN THE SPOTLIGHT", color = Color.White.copy(alpha = 0.8f), fontSize = 10.sp, letterSpacing = 1.5.sp)
                Text(track.title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(track.artist, color = Color.White.copy(alpha = 0.75f), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            FilledIconButton(
                onClick = onClick,
                modifier = Modifier.size(48.dp),
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color.White, contentColor = Color.Black),
            ) { Icon(Icons.Default.PlayArrow, contentDescription = null) }
        }
    }
}

/**
 * A fixed 148dp-wide card: square artwork with an options button, then a one-line title and
 * artist.
 */
@Composable
internal fun DiscoverTrackCard(track: Track, onClick: () -> Unit, onOptions: () -> Unit) {
    Column(
        modifier = Modifier
            .width(148.dp)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .size(148.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(HunterSurface),
        ) {
            TrackArtwork(track.id, track.albumArtUrl, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // The button keeps a 48dp touch area, while the dark circular background is applied
            // only around the icon.
            IconButton(onClick = onOptions, modifier = Modifier.align(Alignment.TopEnd).size(48.dp)) {
                Icon(
                    Icons.Default.MoreVert,
                    contentDescription = "Options for ${track.title}",
                    modifier = Modifier.background(Color.Black.copy(alpha = 0.48f), CircleShape).padding(3.dp),
                    tint = Color.White,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(track.title, color = HunterTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(track.artist, color = HunterTextHint, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A circular emoji tile tinted with the accent at 24% alpha, with a centered title of at most two
 * lines. The hubs, genres and moods rows all use it.
 */
@Composable
private fun DiscoverBrowseItem(emoji: String, title: String, accent: Color, onClick: () -> Unit) {
    Column(
        modifier = Modifier.width(126.dp).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(modifier = Modifier.size(70.dp).background(accent.copy(alpha = 0.24f), CircleShape), contentAlignment = Alignment.Center) {
            Text(emoji, fontSize = 29.sp)
        }
        Text(title, color = HunterTextSecondary, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
