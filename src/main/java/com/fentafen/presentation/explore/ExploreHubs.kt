/*
 * Draws the hubs that Discover opens over itself: official releases, Audius trending and podcasts.
 * ExploreHubView picks one by its id string. Releases and Audius read their lists and loading
 * flags from ExploreViewModel state and ask it to load from LaunchedEffects keyed on the selected
 * country or tab. Podcasts keeps its own remembered state and calls PodcastService directly. Every
 * hub shares HubHeader, HubMessage, ShimmerTrackList and the HubRow card. Each track list plays
 * through onTrackListClick with the whole shown list as queue and the tapped row as start. A
 * podcast show opens an episodes view in place of the show list.
 */
package com.fentafen.presentation.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fentafen.data.remote.AudiusArtist
import com.fentafen.data.remote.AudiusPlaylist
import com.fentafen.data.remote.PodcastEpisode
import com.fentafen.data.remote.PodcastService
import com.fentafen.data.remote.PodcastShow
import com.fentafen.domain.model.Track
import com.fentafen.presentation.home.SUPPORTED_COUNTRIES
import com.fentafen.theme.HunterBackground
import com.fentafen.theme.HunterCard
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary
import com.fentafen.theme.HunterTextSecondary
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient

/** One hub that Discover opens over itself. */
data class ExploreHub(val id: String, val title: String, val emoji: String, val accent: Color)

/**
 * These ids are what ExploreHubView matches on, so each EXPLORE_HUBS entry must use one of them to
 * draw anything.
 */
const val HUB_RELEASES = "releases"
const val HUB_AUDIUS = "audius"
const val HUB_PODCASTS = "podcasts"

/**
 * Each hub's title, emoji and accent colour, keyed by the ids above.
 */
val EXPLORE_HUBS = listOf(
    ExploreHub(HUB_RELEASES, "Official releases", "🗓️", Color(0xFF38BDF8)),
    ExploreHub(HUB_AUDIUS, "Audius", "🎧", Color(0xFFA855F7)),
    ExploreHub(HUB_PODCASTS, "Podcasts", "🎙️", Color(0xFFF97316)),
)

/** The hub with id [hub]; its tracks play through [onTrackListClick] with their list as queue. */
@Composable
fun ExploreHubView(
    hub: String,
    viewModel: ExploreViewModel,
    client: OkHttpClient,
    onTrackListClick: (List<Track>, Int) -> Unit,
    onArtistClick: (String) -> Unit,
    onBrowseQuery: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // An id matching none of the three constants leaves just this empty background column.
    Column(modifier = modifier.fillMaxSize().background(HunterBackground)) {
        when (hub) {
            HUB_RELEASES -> NewReleasesHubView(viewModel, client, onTrackListClick, onBack)
            // onBrowseQuery is the Audius hub's onPlaylistOpen, so tapping a playlist browses its
            // title as a search phrase.
            HUB_AUDIUS -> AudiusHubView(viewModel, client, onTrackListClick, onArtistClick, onBrowseQuery, onBack)
            // The podcasts hub gets no view model; it loads and holds its lists itself.
            HUB_PODCASTS -> PodcastsHubView(client, onTrackListClick, onBack)
        }
    }
}

/**
 * Back arrow, then a bold title and a one-line subtitle that is cut with an ellipsis.
 * statusBarsPadding keeps the row below the status bar.
 */
@Composable
private fun HubHeader(title: String, subtitle: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(start = 8.dp, top = 8.dp, end = 20.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = HunterTextPrimary)
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = HunterTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = HunterTextHint, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A tapped row plays the whole list from that row. */
private fun playFrom(tracks: List<Track>, onTrackListClick: (List<Track>, Int) -> Unit): (Track) -> Unit = { track ->
    onTrackListClick(tracks, tracks.indexOf(track).coerceAtLeast(0))
}

/** Tracks as NewReleasesHubViewItem rows, keyed by position and song. */
@Composable
private fun HubTrackList(tracks: List<Track>, onTrackListClick: (List<Track>, Int) -> Unit) {
    // There is no top padding, because the header and chips above already space the list. The 28
    // dp bottom padding lets the last row scroll clear of the edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The key joins the song's trackKey with its position, so one song listed twice still gets
        // two distinct keys.
        items(
            count = tracks.size,
            key = IndexedItemKey({ index, track -> "${trackKey(track as Track)}_$index" }, tracks),
            contentType = ItemContentType(tracks),
        ) { index ->
            NewReleasesHubViewItem(tracks, playFrom(tracks, onTrackListClick))(this, index)
        }
    }
}

/** Official releases of the last weeks, per country. */
@Composable
fun NewReleasesHubView(
    viewModel: ExploreViewModel,
    client: OkHttpClient,
    onTrackListClick: (List<Track>, Int) -> Unit,
    onBack: () -> Unit,
) {
    // The country survives recreation. It starts at the first SUPPORTED_COUNTRIES entry, so that
    // list must not be empty.
    var country by rememberSaveable { mutableStateOf(SUPPORTED_COUNTRIES.first().id) }
    // Runs on first composition and again on every country change. Changing country cancels a load
    // still running for the previous one.
    LaunchedEffect(country) { viewModel.loadOfficialReleases(client, country) }
    val releases by viewModel.officialReleases
    val isLoading by viewModel.isOfficialReleasesLoading

    HubHeader("Official releases", "Out in the last weeks", onBack)
    LazyRow(
        contentPadding = PaddingValues(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // One chip per country, keyed by id. Tapping a chip only changes country, and the effect
        // above does the loading.
        items(SUPPORTED_COUNTRIES, key = { it.id }) { info ->
            FilterChip(
                selected = info.id == country,
                onClick = { country = info.id },
                label = { Text("${info.flag} ${info.name}") },
            )
        }
    }
    Spacer(Modifier.size(8.dp))
    // The shimmer shows only while loading with nothing to show. Releases already held stay on
    // screen during a reload.
    when {
        isLoading && releases.isEmpty() -> ShimmerTrackList()
        releases.isEmpty() -> HubMessage("No official releases from the last weeks here yet.")
        else -> HubTrackList(releases, onTrackListClick)
    }
}

/**
 * Grey explanatory text used for every hub's empty case.
 */
@Composable
private fun HubMessage(text: String) {
    Text(text, modifier = Modifier.padding(20.dp), color = HunterTextSecondary, fontSize = 13.sp)
}

/** Audius trending: tracks, artists and playlists, each tab loaded the first time it is shown. */
@Composable
fun AudiusHubView(
    viewModel: ExploreViewModel,
    client: OkHttpClient,
    onTrackListClick: (List<Track>, Int) -> Unit,
    onArtistClick: (String) -> Unit,
    onPlaylistOpen: (String) -> Unit,
    onBack: () -> Unit,
) {
    // The tab positions 0, 1 and 2 are the indexes that loadAudiusTab receives and that the when
    // blocks below switch on.
    val tabs = listOf("Tracks", "Artists", "Playlists")
    // The selected tab index survives recreation, and changing it reruns the load effect.
    val selectedTab = rememberSaveable { mutableStateOf(0) }
    LaunchedEffect(selectedTab.value) { viewModel.loadAudiusTab(client, selectedTab.value) }
    val tracks by viewModel.audiusTracks
    val artists by viewModel.audiusArtists
    val playlists by viewModel.audiusPlaylists
    val isLoading by viewModel.isAudiusLoading

    HubHeader("Audius", "Trending this week", onBack)
    LazyRow(
        contentPadding = PaddingValues(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(tabs.size) { index -> TabItemContent(tabs, selectedTab)(this, index) }
    }
    Spacer(Modifier.size(10.dp))
    // Only the selected tab's list decides between the shimmer, the message and the list. Any
    // index other than 0 or 1 counts as the playlists tab.
    val empty = when (selectedTab.value) {
        0 -> tracks.isEmpty()
        1 -> artists.isEmpty()
        else -> playlists.isEmpty()
    }
    when {
        // A tab whose list already holds rows keeps showing them even while isLoading is set.
        empty && isLoading -> ShimmerTrackList()
        empty -> HubMessage("Nothing trending on Audius right now.")
        selectedTab.value == 0 -> HubTrackList(tracks, onTrackListClick)
        selectedTab.value == 1 -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Artists are keyed by id. Their click action is remembered until the callback or the
            // artist changes.
            items(artists, key = { it.id }) { artist ->
                AudiusArtistRow(artist, onClick = remember(onArtistClick, artist) { ArtistClickAction(onArtistClick, artist) })
            }
        }
        else -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A playlist tap passes the playlist title, not its id.
            items(playlists, key = { it.id }) { playlist ->
                AudiusPlaylistRow(playlist, onClick = { onPlaylistOpen(playlist.title) })
            }
        }
    }
}

/**
 * One card row shared by artists, playlists and podcast shows. round picks a circular image, used
 * for artists, or an 8 dp rounded square. The title takes one line and the subtitle up to two.
 */
@Composable
private fun HubRow(imageUrl: String?, title: String, subtitle: String, round: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(HunterCard)
            .clickable(onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dark background fills the 52 dp frame while the image loads or when imageUrl is
        // null. ContentScale.Crop fills the frame without distortion.
        AsyncImage(
            model = imageUrl,
            contentDescription = title,
            modifier = Modifier.size(52.dp).clip(if (round) CircleShape else RoundedCornerShape(8.dp)).background(Color(0xFF1E1E1E)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = HunterTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = HunterTextSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun AudiusArtistRow(artist: AudiusArtist, onClick: () -> Unit) {
    // The follower count is printed raw. Handle "dj" with 1200 followers reads "@dj • 1200
    // followers".
    HubRow(artist.photoUrl, artist.name, "@${artist.handle} • ${artist.followerCount} followers", round = true, onClick = onClick)
}

@Composable
private fun AudiusPlaylistRow(playlist: AudiusPlaylist, onClick: () -> Unit) {
    // Playlist artwork gets the square frame, and the subtitle joins the author with the track
    // count, for example "Mia • 12 tracks".
    HubRow(playlist.artworkUrl, playlist.title, "${playlist.author} • ${playlist.trackCount} tracks", round = false, onClick = onClick)
}

/**
 * Podcasts: category chips ("Trending" and "Popular" first), a search field, the shows found, and
 * the episodes of an opened show, which play with the show's episodes as queue.
 */
@Composable
fun PodcastsHubView(
    client: OkHttpClient,
    onTrackListClick: (List<Track>, Int) -> Unit,
    onBack: () -> Unit,
) {
    // "Trending" and "Popular" come before the service's categories. Chips are keyed by name, so
    // the combined list must hold no duplicate.
    val categories = remember { listOf(TRENDING, POPULAR) + PodcastService.POPULAR_CATEGORIES }
    // Category and query survive recreation. The shows and the loading flag below do not, and the
    // load effect refetches them.
    val selectedCategory = rememberSaveable { mutableStateOf(TRENDING) }
    val query = rememberSaveable { mutableStateOf("") }
    var shows by remember { mutableStateOf<List<PodcastShow>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    // The show opened as a Track (see PodcastShowClickAction); null lists the shows.
    var openShow by remember { mutableStateOf<Track?>(null) }

    // An opened show replaces the whole hub with its episodes. Its back action clears openShow and
    // brings the show list back.
    openShow?.let { show ->
        PodcastEpisodesView(client, show, onTrackListClick, onBack = { openShow = null })
        // Returning early takes the load effect below out of composition. Closing the show
        // therefore starts it again and reloads the shows, while the remembered list stays visible
        // meanwhile.
        return
    }

    // Each change of category or query cancels the running effect, including its delay, so during
    // typing only the last pause sends a search.
    LaunchedEffect(selectedCategory.value, query.value) {
        // A query of only spaces trims to empty and falls back to the selected category.
        val term = query.value.trim()
        // Typing settles for a moment before the search is sent.
        if (term.isNotEmpty()) delay(400L)
        isLoading = true
        // A non-empty search wins over the category. Otherwise the two sentinel names pick the
        // trending or popular calls, and any other name is sent as a category.
        shows = when {
            term.isNotEmpty() -> PodcastService.searchPodcasts(client, term)
            selectedCategory.value == TRENDING -> PodcastService.getTrendingPodcasts(client)
            selectedCategory.value == POPULAR -> PodcastService.getPopularShows(client)
            else -> PodcastService.getPodcastsByCategory(client, selectedCategory.value)
        }
        isLoading = false
    }

    HubHeader("Podcasts", "Shows and episodes", onBack)
    // Every keystroke writes query, which restarts the load effect above.
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        placeholder = { Text("Search podcasts", color = HunterTextHint) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = HunterTextSecondary) },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
    )
    Spacer(Modifier.size(10.dp))
    LazyRow(
        contentPadding = PaddingValues(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips are keyed by the category name itself.
        items(
            count = categories.size,
            key = PodcastsItemKey({ it as String }, categories),
            contentType = PodcastsItemContentType({ "category" }, categories),
        ) { index ->
            PodcastCategoryItem(categories, selectedCategory, query).Content(this, index)
        }
    }
    Spacer(Modifier.size(10.dp))
    // While a new load runs, the previous shows stay listed; the shimmer appears only when there
    // are none.
    when {
        isLoading && shows.isEmpty() -> ShimmerTrackList()
        shows.isEmpty() -> HubMessage("No shows found.")
        else -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Shows are keyed by their id, so two shows with one id would clash.
            items(
                count = shows.size,
                key = PodcastsItemKey({ (it as PodcastShow).id }, shows),
                contentType = PodcastsItemContentTypeLookup(PodcastsItemNoContentType, shows),
            ) { index ->
                val show = shows[index]
                // A missing genre reads as "Podcast", for example "Ann • Podcast • 40 episodes".
                // The click action is remembered per show and opens it.
                HubRow(
                    imageUrl = show.artworkUrl,
                    title = show.title,
                    subtitle = "${show.author} • ${show.genre ?: "Podcast"} • ${show.trackCount} episodes",
                    round = false,
                    onClick = remember(show) { PodcastShowClickAction({ openShow = it }, show) },
                )
            }
        }
    }
}

/** The episodes of [show] (a show converted by PodcastService.toTrack), newest first. */
@Composable
private fun PodcastEpisodesView(
    client: OkHttpClient,
    show: Track,
    onTrackListClick: (List<Track>, Int) -> Unit,
    onBack: () -> Unit,
) {
    // null means "not loaded yet" and shows the shimmer. An empty list means the show has no
    // episodes.
    var episodes by remember { mutableStateOf<List<PodcastEpisode>?>(null) }
    // Keyed on the show's id, so opening another show fetches its episodes again.
    LaunchedEffect(show.id) {
        // The id is stripped back to the show's own id before fetching, for example "podcast_123"
        // becomes "123".
        episodes = PodcastService.getEpisodes(client, show.id.removePrefix(SHOW_ID_PREFIX))
    }
    // The show's artist and album fields supply the header's subtitle.
    HubHeader(show.title, "${show.artist} • ${show.album}", onBack)
    // Copying to a local val lets the checks below smart-cast the state value to a non-null list.
    val loaded = episodes
    when {
        loaded == null -> ShimmerTrackList()
        loaded.isEmpty() -> HubMessage("No episodes available.")
        else -> {
            // Episodes are converted to tracks once per loaded list, so taps play the same list
            // the rows show.
            val tracks = remember(loaded) { loaded.map(PodcastService::toTrack) }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Episodes are keyed by their track id and play from the tapped row, with all
                // episodes as queue.
                items(
                    count = tracks.size,
                    key = PodcastsItemKeyLookup({ (it as Track).id }, tracks),
                    contentType = PodcastsItemContentTypeLookup(PodcastsNullContentType, tracks),
                ) { index ->
                    NewReleasesHubViewItem(tracks, playFrom(tracks, onTrackListClick))(this, index)
                }
            }
        }
    }
}

/**
 * Serves as both a chip label and the sentinel that selects PodcastService.getTrendingPodcasts.
 */
private const val TRENDING = "Trending"
/**
 * Serves as both a chip label and the sentinel that selects PodcastService.getPopularShows.
 */
private const val POPULAR = "Popular"

/** PodcastService.toTrack(show) gives the show the id "podcast_<show id>". */
private const val SHOW_ID_PREFIX = "podcast_"
